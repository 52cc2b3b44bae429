/*
 * Shows a one-button alert whose title, message and button label come from the fragment arguments
 * that the Builder writes. onCreateDialog reads them back every time the dialog is created, so the
 * dialog is rebuilt identically after the fragment is recreated.
 */
package com.pelnenix.bearing.client.view;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A plain alert: a title, a message and one button that closes it. Built with {@link Builder}; the
 * texts travel in the fragment's arguments, so the dialog survives recreation.
 */
public class DefaultAlertDialogFragment extends DialogFragment {

    public static final String TAG = DefaultAlertDialogFragment.class.getSimpleName();

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positiveButtonText";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Without arguments the dialog has no title, no message and an OK button.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // A null title or message is simply not set; the Builder stores null when its setter was
        // never called.
        if (args.getString(ARG_TITLE) != null) {
            builder.setTitle(args.getString(ARG_TITLE));
        }
        if (args.getString(ARG_MESSAGE) != null) {
            builder.setMessage(args.getString(ARG_MESSAGE));
        }
        // A string resource id, not text; it defaults to the platform's OK.
        int positive = args.getInt(ARG_POSITIVE, android.R.string.ok);
        // dismissAllowingStateLoss also works when the button is pressed after the state has been
        // saved, where a plain dismiss would throw.
        builder.setPositiveButton(positive, (dialog, which) -> dismissAllowingStateLoss());
        return builder.create();
    }

    /**
     * Collects the texts and packs them into a Bundle. Every key is written, so build() always
     * yields complete arguments.
     */
    public static class Builder {
        private String title;
        private String message;
        @StringRes private int positiveButtonText = android.R.string.ok;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButtonText(@StringRes int positiveButtonText) {
            this.positiveButtonText = positiveButtonText;
            return this;
        }

        public DefaultAlertDialogFragment build() {
            Bundle args = new Bundle();
            args.putString(ARG_TITLE, title);
            args.putString(ARG_MESSAGE, message);
            // Stored as an int so onCreateDialog can pass it to setPositiveButton as a resource
            // id.
            args.putInt(ARG_POSITIVE, positiveButtonText);
            DefaultAlertDialogFragment fragment = new DefaultAlertDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
