/*
 * Renders the list from DiagnosticToolsListModel into the column. Section items become headers,
 * divider items become a 1dp grey line, and all other items become a title row with an optional
 * subtitle, both dimmed when disabled. Enabled rows get a click handler: the row in the date and
 * time section opens the custom time dialog, and rows with an nx URL or a known action title go to
 * onItemClick, which matches titles against string resources. Between onStart and onStop a local
 * broadcast receiver calls refresh on sync start, success or failure, and onResume calls refresh
 * as well.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.debug.list.DiagnosticToolsListModel;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.eventguide.guide.util.GuideHelper;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.util.CrashReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Diagnostic tools (nx://debug): app and event information and the admin and debug tools that the
 * build's environment (R.string.cc_environment) and the user's role allow, as listed by
 * {@link DiagnosticToolsListModel}. Rows with an nx URL open that tool; the others act here (big
 * sync, crash report, screenshots on secure windows, the custom date and time, crash the app).
 */
public class DiagnosticFragment extends BaseDebugFragment {
    /** Big sync runs for the event download service's task type 4 (as the sync's own big sync). */
    private static final int TASK_TYPE_BIG_SYNC = 4;

    /**
     * Kept in a field so that onStop unregisters the same instance that onStart registered.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // a big sync started or ended: the big sync row follows SynchronizationClient.isBigSyncing
            refresh();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Listens for the three synchronizationClient actions (started, success, failed). The
        // receiver is registered here and removed in onStop, so no refresh arrives while the
        // fragment is stopped.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.synchronizationClient.started");
        filter.addAction("com.pelnenix.synchronizationClient.success");
        filter.addAction("com.pelnenix.synchronizationClient.failed");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(syncReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // back from a tool (e.g. a crash report sent or flags changed)
        refresh();
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so each start/stop cycle registers the receiver
        // exactly once.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(syncReceiver);
        super.onStop();
    }

    /**
     * The environment name from resources. It is passed to the list model and used as the key of
     * the screenshot flag.
     */
    private static String environment(@NonNull Context context) {
        return context.getString(R.string.cc_environment);
    }

    @Override
    protected void fill(@NonNull LinearLayout column) {
        // A new model is built on every fill, using the admin flag and environment as they are
        // now, so a changed role or flag shows up on the next refresh.
        DiagnosticToolsListModel model = new DiagnosticToolsListModel(requireContext(), isEventAdmin(), environment(requireContext()));
        String dateTimeSection = getString(R.string.diagnostic_tools_app_date_time_section);
        // Set when a header's title equals the date and time section string, and recomputed at
        // every header. Rows between that header and the next one get the custom time dialog
        // instead of the usual handling.
        boolean inDateTimeSection = false;
        for (DiagnosticToolsListModel.DiagnosticToolsListItem item : model) {
            if ("section".equals(item.getType())) {
                addHeader(column, item.getTitle());
                inDateTimeSection = dateTimeSection.equals(item.getTitle());
            } else if ("divider".equals(item.getType())) {
                View divider = new View(column.getContext());
                divider.setBackgroundResource(R.color.cc_light_grey);
                column.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
            } else {
                TextView row = addText(column, item.getTitle());
                // Turned off because the row acts as a tap target rather than copyable text.
                row.setTextIsSelectable(false);
                row.setEnabled(item.isEnabled());
                if (!TextUtils.isEmpty(item.getSubtitle())) {
                    TextView subtitle = addText(column, item.getSubtitle());
                    subtitle.setEnabled(item.isEnabled());
                }
                // Disabled rows get no listener at all, whatever their section or URL.
                if (!item.isEnabled()) {
                    continue;
                }
                if (inDateTimeSection) {
                    // the one row of the date and time section: the clock GuideHelper.getToday uses
                    row.setOnClickListener(v -> showCustomTimeDialog());
                } else if (isActionRow(item)) {
                    row.setOnClickListener(v -> onItemClick(item));
                }
            }
        }
    }

    /**
     * The admin tools are the selected event's planners': the user is taken as admin while previewing
     * the (unpublished) event.
     */
    private boolean isEventAdmin() {
        Event event = Event.getSelectedEvent();
        // Boolean.TRUE.equals treats a null isPreview as not admin. No selected event also means
        // not admin.
        return event != null && Boolean.TRUE.equals(event.isPreview());
    }

    /** Rows that open a tool or act; information rows (version, content mode) do nothing. */
    private boolean isActionRow(DiagnosticToolsListModel.DiagnosticToolsListItem item) {
        // Any row with an nx URL acts. Other rows act only when their title equals one of these
        // strings, so a title changed in the model but not here leaves that row inert.
        if (!TextUtils.isEmpty(item.getNxUrl())) {
            return true;
        }
        String title = item.getTitle();
        return getString(R.string.diagnostic_tools_admin_tools_big_sync).equals(title)
                || getString(R.string.diagnostic_tools_app_info_send_crash_report).equals(title)
                || getString(R.string.diagnostic_tools_debug_additions_crash_app).equals(title)
                || getString(R.string.diagnostic_tools_debug_other_enable_screenshots).equals(title)
                || getString(R.string.diagnostic_tools_debug_other_disable_screenshots).equals(title);
    }

    private void onItemClick(DiagnosticToolsListModel.DiagnosticToolsListItem item) {
        // URL rows navigate and stop here. The title checks below mirror isActionRow, which
        // decides which rows reach this method.
        if (!TextUtils.isEmpty(item.getNxUrl())) {
            NavigationHelper.navigateToUrl(requireActivity(), item.getNxUrl());
            return;
        }
        String title = item.getTitle();
        if (getString(R.string.diagnostic_tools_admin_tools_big_sync).equals(title)) {
            startBigSync();
        } else if (getString(R.string.diagnostic_tools_app_info_send_crash_report).equals(title)) {
            sendCrashReport();
        } else if (getString(R.string.diagnostic_tools_debug_other_enable_screenshots).equals(title)
                || getString(R.string.diagnostic_tools_debug_other_disable_screenshots).equals(title)) {
            // The screenshot flag is stored per environment. Enable and disable share this branch:
            // both read the flag and write its negation, then call refresh.
            String environment = environment(requireContext());
            PreferencesHelper.setIsScreenshotEnabledOnSecureWindow(environment,
                    !PreferencesHelper.getIsScreenshotEnabledOnSecureWindow(environment));
            refresh();
        } else if (getString(R.string.diagnostic_tools_debug_additions_crash_app).equals(title)) {
            // Thrown from the click listener with nothing catching it here, so the app crashes on
            // request.
            throw new RuntimeException("Crash requested from the diagnostic tools");
        }
    }

    /**
     * Downloads the selected event's database again (the event download service's big sync), keeping
     * the user's data.
     */
    private void startBigSync() {
        Event event = Event.getSelectedEvent();
        // Without a selected event or a database URL there is nothing to download: a toast is
        // shown and no request is made.
        if (event == null || TextUtils.isEmpty(event.getDatabaseUrl())) {
            Toast.makeText(requireContext(), R.string.diagnostic_tools_no_event, Toast.LENGTH_SHORT).show();
            return;
        }
        EventDownloadRequest.Builder builder = new EventDownloadRequest.Builder(event.getOid());
        builder.databaseUrl(event.getDatabaseUrl());
        // The encryption key is set only when it is non-empty; otherwise the builder keeps its own
        // value.
        if (!TextUtils.isEmpty(event.getPackageEncryptionKey())) {
            builder.packageEncryptionKey(event.getPackageEncryptionKey());
        }
        builder.taskType(TASK_TYPE_BIG_SYNC);
        SynchronizationClient.getInstance().forceRedownloadDatabase(builder.build());
        // Refreshes right after the request. The receiver refreshes again when the sync broadcasts
        // its start, success or failure.
        refresh();
    }

    /**
     * Mails the crash report of the last crash (CrashReporter), then drops it.
     */
    private void sendCrashReport() {
        File report = CrashReporter.getInstance().getCrashReportFile();
        // If there is no report, or it is already gone, the list is just refreshed.
        if (report == null || !report.exists()) {
            refresh();
            return;
        }
        StringBuilder content = new StringBuilder();
        // Reads the whole file line by line and appends '\n' after every line, including the last.
        // On an IOException a toast shows the message and the report is kept.
        try (BufferedReader reader = new BufferedReader(new FileReader(report))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append('\n');
            }
        } catch (IOException e) {
            Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.diagnostic_tools_crash_report_subject,
                getString(R.string.cc_release_version)));
        email.putExtra(Intent.EXTRA_TEXT, content.toString());
        try {
            startActivity(Intent.createChooser(email, getString(R.string.diagnostic_tools_app_info_send_crash_report)));
            // The report is deleted once the chooser starts, not once a mail is sent. If no app
            // can take the intent, the exception skips the delete and the report stays.
            CrashReporter.getInstance().deleteCrashReport();
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(requireContext(), R.string.diagnostic_tools_no_mail_app, Toast.LENGTH_SHORT).show();
        }
        refresh();
    }

    /**
     * Sets the custom "today" of the selected event (in the event's time zone), which
     * GuideHelper.getToday returns instead of the clock, or goes back to the system time.
     */
    private void showCustomTimeDialog() {
        // Needs a selected event, because the custom time is stored per event oid.
        final String eventOid = Event.getSelectedEventOid();
        if (eventOid == null) {
            Toast.makeText(requireContext(), R.string.diagnostic_tools_no_event, Toast.LENGTH_SHORT).show();
            return;
        }
        TimeZone eventTimeZone = Event.getSelectedEventTimeZone();
        // Falls back to the device time zone when the event has none. The same zone is used both
        // to show the value and to save it.
        final TimeZone timeZone = eventTimeZone != null ? eventTimeZone : TimeZone.getDefault();
        // The pickers start at GuideHelper.getToday, which returns the custom time when one is
        // set, so reopening the dialog shows the last saved value.
        Calendar today = GuideHelper.getToday(timeZone);

        LinearLayout pickers = new LinearLayout(requireContext());
        pickers.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = new DatePicker(requireContext());
        datePicker.setId(R.id.diagnostic_tools_date_picker);
        datePicker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        final TimePicker timePicker = new TimePicker(requireContext());
        timePicker.setId(R.id.diagnostic_tools_time_picker);
        // 24-hour view, so the hour shown matches HOUR_OF_DAY directly.
        timePicker.setIs24HourView(true);
        timePicker.setHour(today.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(today.get(Calendar.MINUTE));
        pickers.addView(datePicker);
        pickers.addView(timePicker);

        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.diagnostic_tools_app_date_time_section)
                .setView(pickers)
                .setPositiveButton(R.string.diagnostic_tools_custom_time_set, (dialog, which) -> {
                    Calendar custom = Calendar.getInstance(timeZone);
                    // clear() drops all current fields, including milliseconds, so the saved value
                    // is exact to the minute. For example, choosing 14:30 in a UTC+1 zone stores
                    // the instant 13:30:00.000 UTC of that day. DatePicker months are 0-based,
                    // like Calendar's.
                    custom.clear();
                    custom.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                            timePicker.getHour(), timePicker.getMinute(), 0);
                    PreferencesHelper.setUsingCustomTime(eventOid, custom.getTimeInMillis());
                    refresh();
                })
                .setNeutralButton(R.string.diagnostic_tools_custom_time_system, (dialog, which) -> {
                    // Null removes the custom time for the event.
                    PreferencesHelper.setUsingCustomTime(eventOid, null);
                    refresh();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
