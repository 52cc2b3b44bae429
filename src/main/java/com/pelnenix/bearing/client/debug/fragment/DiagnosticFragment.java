package com.pelnenix.bearing.client.debug.fragment;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.debug.list.DiagnosticToolsListModel;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.util.CrashReporter;

import java.io.File;

/**
 * Diagnostic tools (nx://debug): app and event information and the admin and debug tools that the
 * environment (R.string.cc_environment) allows, as listed by {@link DiagnosticToolsListModel}.
 */
public class DiagnosticFragment extends BaseDebugFragment {

    @Override
    protected void fill(@NonNull LinearLayout column) {
        String environment = getString(R.string.cc_environment);
        DiagnosticToolsListModel model = new DiagnosticToolsListModel(requireContext(), isEventAdmin(), environment);
        for (DiagnosticToolsListModel.DiagnosticToolsListItem item : model) {
            if ("section".equals(item.getType())) {
                addHeader(column, item.getTitle());
            } else if ("divider".equals(item.getType())) {
                View divider = new View(column.getContext());
                divider.setBackgroundResource(R.color.cc_light_grey);
                column.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
            } else {
                String text = TextUtils.isEmpty(item.getSubtitle()) ? item.getTitle() : item.getTitle() + "\n" + item.getSubtitle();
                TextView row = addText(column, text);
                row.setTextIsSelectable(false);
                row.setEnabled(item.isEnabled());
                if (item.isEnabled()) {
                    row.setOnClickListener(v -> onItemClick(item));
                }
            }
        }
    }

    /**
     * The selected event's admins get the admin tools; the user is taken as admin while previewing.
     */
    private boolean isEventAdmin() {
        Event event = Event.getSelectedEvent();
        return event != null && Boolean.TRUE.equals(event.isPreview());
    }

    private void onItemClick(DiagnosticToolsListModel.DiagnosticToolsListItem item) {
        if (!TextUtils.isEmpty(item.getNxUrl())) {
            NavigationHelper.navigateToUrl(requireActivity(), item.getNxUrl());
            return;
        }
        String title = item.getTitle();
        if (getString(R.string.diagnostic_tools_admin_tools_big_sync).equals(title)) {
            startBigSync();
        } else if (getString(R.string.diagnostic_tools_app_info_send_crash_report).equals(title)) {
            sendCrashReport();
        } else if (getString(R.string.diagnostic_tools_debug_additions_crash_app).equals(title)) {
            throw new RuntimeException("Crash requested from the diagnostic tools");
        } else {
            Toast.makeText(requireContext(), title, Toast.LENGTH_SHORT).show();
        }
    }

    private void startBigSync() {
        Event event = Event.getSelectedEvent();
        if (event == null || TextUtils.isEmpty(event.getDatabaseUrl())) {
            Toast.makeText(requireContext(), R.string.diagnostic_tools_no_event, Toast.LENGTH_SHORT).show();
            return;
        }
        EventDownloadRequest.Builder builder = new EventDownloadRequest.Builder(event.getOid());
        builder.databaseUrl(event.getDatabaseUrl());
        if (!TextUtils.isEmpty(event.getPackageEncryptionKey())) {
            builder.packageEncryptionKey(event.getPackageEncryptionKey());
        }
        SynchronizationClient.getInstance().forceRedownloadDatabase(builder.build());
        refresh();
    }

    private void sendCrashReport() {
        File report = CrashReporter.getInstance().getCrashReportFile();
        if (report == null || !report.exists()) {
            return;
        }
        StringBuilder content = new StringBuilder();
        try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(report))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append('\n');
            }
        } catch (java.io.IOException e) {
            Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.diagnostic_tools_app_info_send_crash_report));
        email.putExtra(Intent.EXTRA_TEXT, content.toString());
        try {
            startActivity(Intent.createChooser(email, getString(R.string.diagnostic_tools_app_info_send_crash_report)));
            CrashReporter.getInstance().deleteCrashReport();
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(requireContext(), R.string.diagnostic_tools_no_mail_app, Toast.LENGTH_SHORT).show();
        }
    }
}
