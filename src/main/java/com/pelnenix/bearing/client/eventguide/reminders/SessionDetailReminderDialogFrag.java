/*
 * Shows a single-choice list of reminder intervals for a session and applies the one picked
 * through ReminderManager. The item is kept in a field, and its oid is also kept in the arguments,
 * so a recreated fragment looks it up again as a Session. When the dialog opens, the current
 * reminder's interval is derived from its start and fire dates to choose the checked row. A pick
 * is applied at once and reported to the target fragment.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * Lets the user pick when to be reminded of a session (none, at start, 15 / 30 / 60 minutes
 * before). The target fragment gets RESULT_OK with the extra "CREATED_OR_UPDATED".
 */
public class SessionDetailReminderDialogFrag extends DialogFragment {

    public static final String EXTRA_CREATED_OR_UPDATED = "CREATED_OR_UPDATED";
    private static final String ARG_OID = "remindable_oid";

    @Nullable
    private SyncObject remindable;

    /**
     * Mirrors the oid into the arguments, so getRemindable can reload the item after recreation,
     * when the field is null; it reuses existing arguments so other entries are kept.
     */
    public void setRemindable(@Nullable SyncObject remindable) {
        this.remindable = remindable;
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        args.putString(ARG_OID, remindable != null ? remindable.getOid() : null);
        setArguments(args);
    }

    @Nullable
    private SyncObject getRemindable() {
        if (remindable == null && getArguments() != null) {
            // Only a Session is looked up; if none matches, the item stays null, the dialog opens
            // on the first option and a pick does nothing.
            remindable = SyncObject.findFirstByOid(Session.class, getArguments().getString(ARG_OID));
        }
        return remindable;
    }

    private CharSequence[] optionLabels() {
        // Counts the options: index 0 always counts, even with a negative interval, and counting
        // goes on while intervals stay non-negative, e.g. -1, 0, 15, 30, 60 followed by a negative
        // gives 5.
        int count = 0;
        while (Reminder.reminderIntervalMinutesForIndex(count) >= 0 || count == 0) {
            count++;
        }
        CharSequence[] labels = new CharSequence[count];
        for (int i = 0; i < count; i++) {
            int minutes = Reminder.reminderIntervalMinutesForIndex(i);
            // Negative intervals are labelled "none" and 0 as "at start".
            if (minutes < 0) {
                labels[i] = getString(R.string.reminder_option_none);
            } else if (minutes == 0) {
                labels[i] = getString(R.string.reminder_option_at_start);
            } else if (minutes % 60 == 0) {
                labels[i] = getResources().getQuantityString(R.plurals.reminder_option_hours, minutes / 60, minutes / 60);
            } else {
                labels[i] = getResources().getQuantityString(R.plurals.reminder_option_minutes, minutes, minutes);
            }
        }
        return labels;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        SyncObject item = getRemindable();
        int checked = 0;
        if (item != null) {
            Reminder reminder = Reminder.reminderForOid(item.getOid());
            if (reminder != null && reminder.getStartDatetime() != null && reminder.getFireDate() != null) {
                // The interval is the start minus the fire date, e.g. 10:00 and 9:30 give 30
                // minutes, and that is mapped back to its row.
                long minutes = (reminder.getStartDatetime().getTime() - reminder.getFireDate().getTime()) / 60_000L;
                checked = Reminder.reminderIntervalIndexForMinutes((int) minutes).intValue();
            }
        }
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.reminder_dialog_title)
                .setSingleChoiceItems(optionLabels(), checked, (dialog, which) -> {
                    onOptionSelected(which);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.universal_cancel, null)
                .create();
    }

    private void onOptionSelected(int index) {
        SyncObject item = getRemindable();
        // Nothing is applied once the fragment has no context or the item cannot be found.
        if (item == null || getContext() == null) {
            return;
        }
        boolean createdOrUpdated = new ReminderManager(requireContext())
                .dialogSelectedOptionAtIndexWithRemindable(index, item, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
        // RESULT_OK is sent even when the reminder was removed; the CREATED_OR_UPDATED extra tells
        // the target which happened.
        Fragment target = getTargetFragment();
        if (target != null) {
            Intent data = new Intent().putExtra(EXTRA_CREATED_OR_UPDATED, createdOrUpdated);
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }
}
