/*
 * Decides whether an action broadcast can go out at once or must wait until the user is visible on
 * the event's attendee list. When the user is not visible, a dialog fragment carries the event,
 * action and message oid in its arguments. Its positive button calls makeVisibleThenSend, which
 * runs the server request, broadcasts the spinner start and finish around it and, on success,
 * broadcasts the action. Cancel sends nothing.
 */
package com.pelnenix.bearing.client.eventguide.attendees;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.attendees.presentation.AttendeeVisibilityRequest;
import com.pelnenix.bearing.client.model.User;

/**
 * Some actions (sharing, messaging, photos) need the user to be visible on the attendee list.
 * handleCheckAttendeeVisibility broadcasts the given action right away when the user is visible;
 * otherwise it asks the user to become visible, makes them visible on the server (broadcasting
 * "com.pelnenix.visibilityStartSpinner" / "...FinishSpinner" around the request) and then
 * broadcasts the action. The action intent carries "visibleMessageOid".
 */
public final class VisibilityRequirements {

    public static final String ACTION_START_SPINNER = "com.pelnenix.visibilityStartSpinner";
    public static final String ACTION_FINISH_SPINNER = "com.pelnenix.visibilityFinishSpinner";
    public static final String EXTRA_VISIBLE_MESSAGE_OID = "visibleMessageOid";

    private VisibilityRequirements() {
    }

    public static void handleCheckAttendeeVisibility(@Nullable String eventOid, @NonNull String action, @Nullable String messageOid) {
        // An empty event oid skips the check and sends the action at once.
        if (TextUtils.isEmpty(eventOid) || User.getInstance().isVisibleOnAttendeeList(eventOid)) {
            sendAction(action, messageOid);
            return;
        }
        Context context = ApplicationDelegate.getContext();
        // The dialog can only be shown through ApplicationDelegate; with any other context nothing
        // happens, and the action is not sent.
        if (context instanceof ApplicationDelegate) {
            VisibilityPromptDialog dialog = VisibilityPromptDialog.newInstance(eventOid, action, messageOid);
            ((ApplicationDelegate) context).showDialog(dialog, VisibilityPromptDialog.TAG);
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app see it; the
     * message oid extra may be null.
     */
    static void sendAction(@NonNull String action, @Nullable String messageOid) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_VISIBLE_MESSAGE_OID, messageOid);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    static void makeVisibleThenSend(@NonNull String eventOid, @NonNull final String action, @Nullable final String messageOid) {
        final Context context = ApplicationDelegate.getContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // Every outcome broadcasts FinishSpinner; only success sends the action, and failure shows
        // a connection toast instead.
        AttendeeVisibilityRequest.Companion.makeAttendeeVisibleInList(eventOid, new AttendeeVisibilityRequest.IAttendeeVisibilityCallback() {
            @Override
            public void onRequestStart() {
                broadcastManager.sendBroadcast(new Intent(ACTION_START_SPINNER));
            }

            @Override
            public void onRequestSucceeded() {
                broadcastManager.sendBroadcast(new Intent(ACTION_FINISH_SPINNER));
                sendAction(action, messageOid);
            }

            @Override
            public void onRequestFailed() {
                broadcastManager.sendBroadcast(new Intent(ACTION_FINISH_SPINNER));
                // The toast is posted to the main looper so it shows whatever thread the callback
                // runs on.
                mainHandler.post(() -> Toast.makeText(context, R.string.universal_connection_failure, Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Asks whether the user wants to appear on the attendee list to go on.
     */
    public static class VisibilityPromptDialog extends DialogFragment {
        static final String TAG = VisibilityPromptDialog.class.getSimpleName();

        static VisibilityPromptDialog newInstance(String eventOid, String action, String messageOid) {
            VisibilityPromptDialog dialog = new VisibilityPromptDialog();
            Bundle args = new Bundle();
            // The values go in the arguments bundle so they are still there when the dialog is
            // recreated, e.g. after rotation.
            args.putString("event_oid", eventOid);
            args.putString("action", action);
            args.putString("message_oid", messageOid);
            dialog.setArguments(args);
            return dialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            final Bundle args = requireArguments();
            // The positive button is the only path to makeVisibleThenSend; the negative button
            // just closes the dialog.
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.attendees_list_hidden_profile_banner_title)
                    .setMessage(R.string.attendees_visibility_required_message)
                    .setPositiveButton(R.string.attendees_list_hidden_profile_banner_button, (dialog, which) ->
                            makeVisibleThenSend(args.getString("event_oid"), args.getString("action"), args.getString("message_oid")))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }
}
