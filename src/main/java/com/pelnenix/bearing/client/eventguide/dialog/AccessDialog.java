/*
 * Alert dialog variant that adds a cancelable flag to the resource-based builder. It stores an
 * AccessDialogBuilder.Type in the same argument bundle as the texts, so the type survives
 * recreation along with them.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;

/**
 * An {@link AlertDialogFragment} that tells the user an action needs access (login, network,
 * restored rights). It remembers which {@link AccessDialogBuilder.Type} it was built for.
 */
public class AccessDialog extends AlertDialogFragment {

    private static final String ARG_TYPE = "accessDialogType";

    public AccessDialog() {
        super();
    }

    /**
     * @param negativeResId -1 for a dialog with a single button
     * @param cancelable    whether back / outside taps may close the dialog
     */
    public static AccessDialog buildDialog(int titleResId, int messageResId, int positiveResId, int negativeResId,
                                           @Nullable DialogOnClickListener delegate, boolean cancelable) {
        AccessDialog dialog = new AccessDialog();
        // Texts go into the arguments first; setType later adds to that bundle instead of
        // replacing it.
        dialog.setArguments(titleResId, messageResId, positiveResId, negativeResId);
        dialog.setDelegate(delegate);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public void setType(AccessDialogBuilder.Type type) {
        // Reusing the existing bundle keeps the texts written by buildDialog; a new bundle is made
        // only for a dialog that has none yet.
        android.os.Bundle args = getArguments() != null ? getArguments() : new android.os.Bundle();
        // The type is stored as the constant's name, so a null type clears the entry.
        args.putString(ARG_TYPE, type != null ? type.name() : null);
        setArguments(args);
    }

    @Nullable
    public AccessDialogBuilder.Type getType() {
        String name = getArguments() != null ? getArguments().getString(ARG_TYPE) : null;
        // valueOf needs the stored name to match a current constant exactly; with no stored type
        // the result is null.
        return name != null ? AccessDialogBuilder.Type.valueOf(name) : null;
    }
}
