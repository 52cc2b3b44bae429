/*
 * Builds the sync debug column for the opened event: three checkboxes bound to PreferencesHelper
 * flags keyed by the event oid, refresh and send buttons, and the current SyncLogger content. When
 * SyncLogger.getSyncLogger returns null, fill shows a single message and stops, so the switches
 * and buttons only appear when there is a logger. Each checkbox writes its flag as soon as it is
 * toggled. The logs are read again on every fill, and onResume triggers a refresh.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.debug.util.SyncLogger;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.OpenedEvent;

/**
 * Sync (nx://debugSync): turns the opened event's sync logging (SyncLogger: one log per sync, the
 * last five kept), error logging and start/end toasts on or off, shows the kept logs newest first,
 * and sends them by e-mail.
 */
public class DebugSyncFragment extends BaseDebugFragment {

    @Override
    public void onResume() {
        super.onResume();
        // a sync may have run while the tool was away
        refresh();
    }

    @Override
    protected void fill(@NonNull LinearLayout column) {
        // The oid is captured as final, so the checkbox listeners write to the event that was open
        // when the column was built.
        final String eventOid = new OpenedEvent().getOid();
        SyncLogger logger = SyncLogger.getSyncLogger();
        if (logger == null) {
            addText(column, getString(R.string.diagnostic_tools_no_event));
            return;
        }
        addSwitch(column, R.string.debug_sync_logging, PreferencesHelper.isSyncLoggingEnabled(eventOid),
                checked -> PreferencesHelper.setSyncLoggingEnabled(eventOid, checked));
        addSwitch(column, R.string.debug_sync_error_logging, PreferencesHelper.isSyncErrorLoggingEnabled(eventOid),
                checked -> PreferencesHelper.setSyncErrorLoggingEnabled(eventOid, checked));
        addSwitch(column, R.string.debug_sync_notifications, PreferencesHelper.areSyncNotificationsEnabled(eventOid),
                checked -> PreferencesHelper.setSyncNotificationsEnabled(eventOid, checked));

        addButton(column, getString(R.string.debug_refresh), v -> refresh());
        addButton(column, getString(R.string.debug_sync_send_logs), v -> sendLogs(logger));

        addHeader(column, getString(R.string.debug_sync_logs));
        String content;
        // A failing read shows the exception's message in place of the logs instead of breaking
        // the screen. A null or empty result shows the no-logs text.
        try {
            content = logger.getContent();
        } catch (Exception e) {
            content = e.getMessage();
        }
        addText(column, content == null || content.isEmpty() ? getString(R.string.debug_sync_no_logs) : content);
    }

    /**
     * setChecked runs before the listener is attached, so building the row writes nothing back.
     * Only later user toggles reach onChange.
     */
    private void addSwitch(@NonNull LinearLayout column, int label, boolean checked,
                           androidx.core.util.Consumer<Boolean> onChange) {
        CheckBox box = new CheckBox(column.getContext());
        box.setText(label);
        box.setChecked(checked);
        box.setOnCheckedChangeListener((button, isChecked) -> onChange.accept(isChecked));
        column.addView(box);
    }

    /** Mails the logs, as shown (SyncLogger.getLastContent), to whoever the user picks. */
    private void sendLogs(@NonNull SyncLogger logger) {
        String content = logger.getLastContent();
        // With nothing to send, a toast is shown instead of an empty mail.
        if (content == null || content.isEmpty()) {
            Toast.makeText(requireContext(), R.string.debug_sync_no_logs, Toast.LENGTH_SHORT).show();
            return;
        }
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps. If nothing can
        // handle it, ActivityNotFoundException is caught and a toast is shown instead.
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.debug_sync_logs));
        email.putExtra(Intent.EXTRA_TEXT, content);
        try {
            startActivity(Intent.createChooser(email, getString(R.string.debug_sync_send_logs)));
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(requireContext(), R.string.diagnostic_tools_no_mail_app, Toast.LENGTH_SHORT).show();
        }
    }
}
