/*
 * Builds a title-less, single-button alert from plain strings to explain a permission, or no
 * dialog at all when there is no message.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.text.TextUtils;

import androidx.annotation.Nullable;

/**
 * Explains why a permission is asked for before the system request is made. The system request
 * is started by the delegate's positive click.
 */
public class PermissionExplanationDialog extends AlertDialogFragment {

    public PermissionExplanationDialog() {
        super();
    }

    /**
     * @return the dialog, or null when there is no message to explain with
     */
    @Nullable
    public static PermissionExplanationDialog buildPermissionDialog(@Nullable String message, @Nullable String positiveText,
                                                                    @Nullable DialogOnClickListener delegate, boolean cancelable) {
        // Callers must handle the null result, since an empty message means no dialog is made.
        if (TextUtils.isEmpty(message)) {
            return null;
        }
        PermissionExplanationDialog dialog = new PermissionExplanationDialog();
        // No title and, through the three-argument overload, no negative text; a null positiveText
        // with no resource id leaves the dialog without any button.
        dialog.setArguments(null, message, positiveText);
        dialog.setDelegate(delegate);
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
