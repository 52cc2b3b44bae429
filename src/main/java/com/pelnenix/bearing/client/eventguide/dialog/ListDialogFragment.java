/*
 * Shows a string array as a tappable or radio-button list and reports the tapped index to a
 * delegate. buildDialog stores the title, the array, the mode and a checked index of -1 in the
 * arguments. setCheckedItem may change that index before the dialog is created, and onCreateDialog
 * reads everything back from the arguments. In single-choice mode each tap also writes the index
 * back, so a recreated dialog shows the last pick checked.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A dialog showing a list of options taken from a string array. With {@link ChoiceMode#NONE} a
 * tap picks the option and closes the dialog; {@link ChoiceMode#SINGLE} shows radio buttons.
 * The delegate is not kept across recreation; owners set it again (they find the dialog by
 * {@link #TAG}).
 */
public class ListDialogFragment extends DialogFragment {

    /**
     * Holds the same value as AlertDialogFragment.TAG.
     */
    public static final String TAG = "alertDialog";

    private static final String ARG_TITLE_RES = "titleRes";
    private static final String ARG_ITEMS_RES = "itemsRes";
    private static final String ARG_CHOICE_MODE = "choiceMode";
    private static final String ARG_CHECKED_ITEM = "checkedItem";

    @Nullable
    private ListDialogOnClickListenerDelegate delegate;

    public enum ChoiceMode {
        NONE, SINGLE
    }

    public ListDialogFragment() {
        super();
    }

    public static ListDialogFragment buildDialog(@StringRes int titleResId, @ArrayRes int itemsResId, ChoiceMode choiceMode) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES, titleResId);
        args.putInt(ARG_ITEMS_RES, itemsResId);
        // A null mode is stored as NONE.
        args.putString(ARG_CHOICE_MODE, (choiceMode != null ? choiceMode : ChoiceMode.NONE).name());
        // -1 means no row starts checked.
        args.putInt(ARG_CHECKED_ITEM, -1);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDialogOnClickDelegate(@Nullable ListDialogOnClickListenerDelegate delegate) {
        this.delegate = delegate;
    }

    public void setCheckedItem(int checkedItem) {
        // Has no effect on a fragment without arguments, and the value is read only when the
        // dialog is created, so call it after buildDialog and before showing. For example,
        // setCheckedItem(2) shows the third row checked in SINGLE mode.
        if (getArguments() != null) {
            getArguments().putInt(ARG_CHECKED_ITEM, checkedItem);
        }
    }

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int titleResId = args.getInt(ARG_TITLE_RES, -1);
        // The array id has no default here; buildDialog always sets it.
        CharSequence[] items = getResources().getTextArray(args.getInt(ARG_ITEMS_RES));
        ChoiceMode choiceMode = ChoiceMode.valueOf(args.getString(ARG_CHOICE_MODE, ChoiceMode.NONE.name()));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        if (titleResId > 0) {
            builder.setTitle(titleResId);
        }
        if (choiceMode == ChoiceMode.SINGLE) {
            // args is the fragment's own bundle, so the write below stays with the fragment across
            // recreation.
            builder.setSingleChoiceItems(items, args.getInt(ARG_CHECKED_ITEM, -1), (dialog, which) -> {
                args.putInt(ARG_CHECKED_ITEM, which);
                if (delegate != null) {
                    delegate.doSingleChoiceClick(ListDialogFragment.this, which);
                }
                // Closes after the first pick, so the radio buttons show the choice but do not
                // wait for a confirm button.
                dismiss();
            });
        } else {
            // AlertDialog closes a plain item list by itself after a tap, so no dismiss call is
            // needed; both modes report through the same delegate method.
            builder.setItems(items, (dialog, which) -> {
                if (delegate != null) {
                    delegate.doSingleChoiceClick(ListDialogFragment.this, which);
                }
            });
        }
        return builder.create();
    }

    public interface ListDialogOnClickListenerDelegate {
        void doSingleChoiceClick(ListDialogFragment dialog, int which);
    }
}
