/*
 * Asks the user to confirm deleting an event and reports the answer through two optional listeners
 * set by the caller. The event travels as a Parcelable in the arguments and is read back when the
 * dialog is built. OK hands it to the deleted listener and Cancel only closes the dialog. Every
 * dismissal, including the one after OK, then calls the dismissed listener.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class EventDeletionConfirmDialog extends DialogFragment implements TraceFieldInterface
{
    public static final String TAG = EventDeletionConfirmDialog.class.getSimpleName();
    /**
     * The listeners are plain fields, not arguments, so a fragment recreated by the framework has
     * them null until the caller sets them again; each use checks for null.
     */
    OnDismissedListener onDismissedListener;
    OnDeletedListener onDeletedListener;
    LightWeightEvent lightWeightEvent;

    public static EventDeletionConfirmDialog newInstance(@NonNull LightWeightEvent lightWeightEvent)
    {
        EventDeletionConfirmDialog eventDeletionConfirmDialog = new EventDeletionConfirmDialog();

        Bundle args = new Bundle();
        args.putParcelable("lightWeightEvent", lightWeightEvent);
        eventDeletionConfirmDialog.setArguments(args);

        return eventDeletionConfirmDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Read here, before the listener is built, so a click reports the event taken from the
        // arguments.
        lightWeightEvent = getArguments().getParcelable("lightWeightEvent");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.universal_ok, getOnClickListener());
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.universal_cancel, null);
        builder.setTitle(R.string.universal_are_you_sure);
        builder.setMessage(R.string.directory_event_deletion_dialog_message);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // Fires on every dismissal, so after OK the deleted listener runs first and this one
        // second.
        if(onDismissedListener != null)
            onDismissedListener.onDialogDismissed();
    }

    public void setOnDismissedListener(OnDismissedListener onDismissedListener)
    {
        this.onDismissedListener = onDismissedListener;
    }

    public void setOnDeletedListener(OnDeletedListener onDeletedListener)
    {
        this.onDeletedListener = onDeletedListener;
    }

    private DialogInterface.OnClickListener getOnClickListener(){
        return (dialog, which) -> {
            if(onDeletedListener != null){
                onDeletedListener.onEventDeleted(lightWeightEvent);
            }
        };
    }

    @Override
    public void _nr_setTrace(Trace trace)
    {
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    public interface OnDismissedListener
    {
        void onDialogDismissed();
    }

    public interface OnDeletedListener
    {
        void onEventDeleted(LightWeightEvent lightWeightEvent);
    }
}
