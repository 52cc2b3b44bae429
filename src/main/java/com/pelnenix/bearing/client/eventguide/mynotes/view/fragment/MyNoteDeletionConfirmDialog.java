/*
 * Asks the user to confirm deleting one note. The compass item travels in the fragment arguments,
 * so it is restored when the dialog is recreated. On the positive button it calls deleteWork and
 * then tells the listener. The listener is held only in a field, so after recreation the host must
 * set it again, and a null listener just skips the notification. The negative button has no
 * listener and only dismisses.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.CompassItemKt;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class MyNoteDeletionConfirmDialog extends DialogFragment {

    public static final String TAG = MyNoteDeletionConfirmDialog.class.getSimpleName();

    private OnDeletedListener onDeletedListener;
    interface OnDeletedListener {
        void onMyNoteDeleted();
    }

    /**
     * Arguments are used rather than constructor fields because the framework recreates fragments
     * with the no-argument constructor and restores only their arguments.
     */
    public static MyNoteDeletionConfirmDialog newInstance(@NonNull CompassItem myNote) {
        MyNoteDeletionConfirmDialog fragment = new MyNoteDeletionConfirmDialog();

        Bundle args = new Bundle();
        args.putParcelable("myNoteCompassItem", myNote);
        fragment.setArguments(args);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The key must match the one written in newInstance.
        final CompassItem compassItem = getArguments().getParcelable("myNoteCompassItem");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setPositiveButton(R.string.universal_delete, getOnClickListener(compassItem));
        alertDialogBuilder.setNegativeButton(R.string.universal_cancel, null);
        alertDialogBuilder.setTitle(R.string.my_notes_delete_modal_header);
        alertDialogBuilder.setMessage(R.string.my_notes_delete_modal_body);

        return alertDialogBuilder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void setOnDeletedListener(OnDeletedListener onDeletedListener) {
        this.onDeletedListener = onDeletedListener;
    }

    private DialogInterface.OnClickListener getOnClickListener(@NonNull final CompassItem compassItem) {
        return (dialog, which) -> {
            // Deletion runs before the listener call, so the list removes its row only after
            // deleteWork has been called.
            CompassItemKt.deleteWork(compassItem);
            // notify the list the item has been deleted.
            if (onDeletedListener != null) onDeletedListener.onMyNoteDeleted();
        };
    }
}
