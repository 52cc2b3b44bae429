/*
 * Builds and shows simple alerts whose title, message and button texts live in the fragment
 * arguments, and forwards button taps and cancellation to an optional listener. The static
 * builders fill the resource-id keys and the string setArguments overloads fill the string keys.
 * onCreateDialog reads each part through readText, which prefers a non-empty string over a
 * resource id. Parts that resolve to nothing are left out, so an absent negative text gives a
 * single-button alert. The listener lives only in a field and is looked up at tap time, not at
 * build time.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A simple alert with a title, a message and up to two buttons. Texts are kept in the arguments
 * either as strings or as string resource ids (-1 or 0 meaning "no such part"), so the dialog
 * survives recreation; the click delegate is not kept and has to be set again by the owner.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Tag under which buildAndShowDialog adds the dialog; owners can find the dialog by it to set
     * the delegate again.
     */
    public static final String TAG = "alertDialog";

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_TITLE_RES = "titleRes";
    private static final String ARG_MESSAGE_RES = "messageRes";
    private static final String ARG_POSITIVE_RES = "positiveRes";
    private static final String ARG_NEGATIVE_RES = "negativeRes";

    /**
     * Read when a button is tapped or the dialog is cancelled, so setting it after onCreateDialog
     * still takes effect.
     */
    @Nullable
    private DialogOnClickListener delegate;

    public AlertDialogFragment() {
        super();
    }

    public static AlertDialogFragment newInstance() {
        return new AlertDialogFragment();
    }

    /**
     * Builds a dialog from string resources; pass -1 for a part that is not wanted.
     */
    public static AlertDialogFragment buildDialog(int titleResId, int messageResId, int positiveResId, int negativeResId,
                                                  @Nullable DialogOnClickListener delegate) {
        AlertDialogFragment dialog = newInstance();
        dialog.setArguments(titleResId, messageResId, positiveResId, negativeResId);
        dialog.setDelegate(delegate);
        return dialog;
    }

    /**
     * Builds a single button dialog.
     */
    public static AlertDialogFragment buildDialog(int titleResId, int messageResId, int positiveResId,
                                                  @Nullable DialogOnClickListener delegate) {
        // Passing -1 for the negative part makes readText return null, so no negative button is
        // added.
        return buildDialog(titleResId, messageResId, positiveResId, -1, delegate);
    }

    /**
     * Builds a single button dialog and shows it on the given activity. Nothing is shown when the
     * activity is gone or cannot host fragments.
     */
    public static void buildAndShowDialog(int titleResId, int messageResId, int positiveResId,
                                          @Nullable Activity activity, @Nullable DialogOnClickListener delegate) {
        // The instanceof test also rejects a null activity.
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) {
            return;
        }
        // The transaction is committed allowing state loss, so the dialog can still be added after
        // the activity saved its state, but it may then not return after recreation.
        AlertDialogFragment dialog = buildDialog(titleResId, messageResId, positiveResId, delegate);
        ((FragmentActivity) activity).getSupportFragmentManager()
                .beginTransaction()
                .add(dialog, TAG)
                .commitAllowingStateLoss();
    }

    public void setArguments(@Nullable String title, @Nullable String message, @Nullable String positiveText) {
        // Null negative text, together with no negative resource id, leaves the dialog with one
        // button.
        setArguments(title, message, positiveText, null);
    }

    public void setArguments(@Nullable String title, @Nullable String message, @Nullable String positiveText,
                             @Nullable String negativeText) {
        // String and resource keys share one bundle; writing strings keeps any resource ids
        // already set, and readText lets a non-empty string win.
        Bundle args = getOrCreateArguments();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positiveText);
        args.putString(ARG_NEGATIVE, negativeText);
        // Fragment.setArguments refuses once the fragment's state is saved, so these setters
        // belong before the dialog is shown.
        setArguments(args);
    }

    public void setArguments(int titleResId, int messageResId, int positiveResId, int negativeResId) {
        Bundle args = getOrCreateArguments();
        args.putInt(ARG_TITLE_RES, titleResId);
        args.putInt(ARG_MESSAGE_RES, messageResId);
        args.putInt(ARG_POSITIVE_RES, positiveResId);
        args.putInt(ARG_NEGATIVE_RES, negativeResId);
        setArguments(args);
    }

    public void setDelegate(@Nullable DialogOnClickListener delegate) {
        this.delegate = delegate;
    }

    @Nullable
    public DialogOnClickListener getDelegate() {
        return delegate;
    }

    private Bundle getOrCreateArguments() {
        Bundle args = getArguments();
        // A fragment without arguments gets a new bundle, which the setters then attach with
        // setArguments.
        return args != null ? args : new Bundle();
    }

    @Nullable
    protected CharSequence readText(String key, String resKey) {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        // An empty string counts as absent and falls through to the resource id.
        String text = args.getString(key);
        if (!TextUtils.isEmpty(text)) {
            return text;
        }
        // Only ids above zero are used, so both -1 (also the default for a missing key) and 0 mean
        // no text. For example, a title string "" with titleRes -1 gives null, and the dialog
        // shows no title.
        int resId = args.getInt(resKey, -1);
        if (resId > 0) {
            return requireContext().getText(resId);
        }
        return null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Each part is added to the builder only when it resolved to non-empty text.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        CharSequence title = readText(ARG_TITLE, ARG_TITLE_RES);
        CharSequence message = readText(ARG_MESSAGE, ARG_MESSAGE_RES);
        CharSequence positive = readText(ARG_POSITIVE, ARG_POSITIVE_RES);
        CharSequence negative = readText(ARG_NEGATIVE, ARG_NEGATIVE_RES);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if (!TextUtils.isEmpty(positive)) {
            // The delegate field is read on each tap, not captured when the dialog is built.
            builder.setPositiveButton(positive, (dialog, which) -> {
                if (delegate != null) {
                    delegate.doPositiveClick(AlertDialogFragment.this);
                }
            });
        }
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, (dialog, which) -> {
                if (delegate != null) {
                    delegate.doNegativeClick(AlertDialogFragment.this);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Runs for back presses and outside taps on a cancelable dialog; button taps dismiss
        // without cancelling, so doCancel does not follow a click.
        super.onCancel(dialog);
        if (delegate != null) {
            delegate.doCancel(this);
        }
    }

    /**
     * Receives the button taps of an {@link AlertDialogFragment}; implement only what is needed.
     */
    public interface DialogOnClickListener {
        default void doPositiveClick(AlertDialogFragment dialog) {
        }

        default void doNegativeClick(AlertDialogFragment dialog) {
        }

        default void doCancel(AlertDialogFragment dialog) {
        }
    }
}
