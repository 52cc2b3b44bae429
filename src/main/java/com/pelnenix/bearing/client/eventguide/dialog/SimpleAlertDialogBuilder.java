/*
 * Shows one-button alerts from string resources and falls back to a long toast with the message
 * when no dialog can be hosted.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;

/**
 * Shortcuts for the plain one-button alerts used across the app.
 */
public final class SimpleAlertDialogBuilder {

    private SimpleAlertDialogBuilder() {
    }

    /**
     * Shows a single OK-style dialog on the activity. With no activity able to host it, the
     * message falls back to a toast so the user still learns about it.
     */
    public static void showSingleButtonDialog(@Nullable Activity activity, @StringRes int titleResId,
                                              @StringRes int messageResId, @StringRes int buttonResId) {
        // A null activity shows neither a dialog nor a toast.
        if (activity == null) {
            return;
        }
        // Repeats the checks that buildAndShowDialog makes, so a finishing or non-fragment
        // activity gets the toast instead of nothing.
        if (activity instanceof FragmentActivity && !activity.isFinishing()) {
            AlertDialogFragment.buildAndShowDialog(titleResId, messageResId, buttonResId, activity, null);
        } else {
            // Uses the application context, since the activity here is finishing or cannot host
            // the dialog.
            Toast.makeText(activity.getApplicationContext(), messageResId, Toast.LENGTH_LONG).show();
        }
    }

    public static void showCheckConnectivityDialog(@Nullable Activity activity) {
        showSingleButtonDialog(activity, R.string.universal_connection_failure,
                R.string.universal_check_connectivity, R.string.universal_ok);
    }

    public static void showInvalidURLDialog(@Nullable Context context) {
        // An activity goes through the dialog path with its own toast fallback; any other non-null
        // context can only show a toast; null shows nothing.
        if (context instanceof Activity) {
            showSingleButtonDialog((Activity) context, R.string.universal_invalid_url_title,
                    R.string.universal_invalid_url_message, R.string.universal_ok);
        } else if (context != null) {
            Toast.makeText(context, R.string.universal_invalid_url_message, Toast.LENGTH_LONG).show();
        }
    }
}
