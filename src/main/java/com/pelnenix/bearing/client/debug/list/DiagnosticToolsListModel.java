package com.pelnenix.bearing.client.debug.list;

import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.guide.util.GuideHelper;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.util.CrashReporter;
import com.pelnenix.util.Environment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The list itself is the model: rows are appended in display order, so the order of the add calls
 * is the order on screen.
 */
public class DiagnosticToolsListModel extends ArrayList<DiagnosticToolsListModel.DiagnosticToolsListItem> {

    /**
     * Type tags read by isEnabled; section and divider rows are never enabled.
     */
    private final static String SECTION_TYPE = "section";
    private final static String ITEM_TYPE = "item";
    private final static String DIVIDER_TYPE = "divider";

    public DiagnosticToolsListModel(Context context, boolean isEventAdmin, String sessionEnvironment) {
        initializeData(context, isEventAdmin, sessionEnvironment);
    }

    private void initializeData(Context context, boolean isEventAdmin, String sessionEnvironment) {
        Environment environment = Environment.fromString(sessionEnvironment);

        // All three flags come from one environment value, so at most one of them is true.
        boolean showDeveloperStuff = environment == Environment.DEVELOPMENT;
        boolean showQAStuff = environment == Environment.QA;
        boolean showReleaseStuff = environment == Environment.PRODUCTION;

        add(new DiagnosticToolsListItem(SECTION_TYPE, context.getString(R.string.diagnostic_tools_app_info_section), null, null));
        add(new DiagnosticToolsListItem(ITEM_TYPE, context.getString(R.string.diagnostic_tools_app_info_version), context.getString(R.string.cc_release_version), null));
        // Equivalent to development, or admin outside production: an admin in QA sees the event
        // info section, an admin in production does not.
        if (showDeveloperStuff || !(!isEventAdmin || showReleaseStuff)) {
            add(new DiagnosticToolsListItem(SECTION_TYPE, context.getString(R.string.diagnostic_tools_event_info_section), null, null));
            add(new DiagnosticToolsListItem(ITEM_TYPE, context.getString(R.string.diagnostic_tools_event_info_content_mode), new OpenedEvent().getContentMode(), null));
        }
        // Exactly one crash report row is added either way; the no-report variant is disabled by
        // isEnabled, which matches on this exact title.
        if(CrashReporter.getInstance().crashReportExists()) {
            add(new DiagnosticToolsListItem(ITEM_TYPE, context.getString(R.string.diagnostic_tools_app_info_send_crash_report), null, null));
        } else {
            add(new DiagnosticToolsListItem(ITEM_TYPE, context.getString(R.string.diagnostic_tools_app_info_no_available_crash_report), null, null));
        }
        add(new DiagnosticToolsListItem(SECTION_TYPE, context.getString(R.string.diagnostic_tools_app_date_time_section), null, null));
        add(new DiagnosticToolsListItem(ITEM_TYPE, dateTimeTitle(context), null, null));
        // Admin tools appear for admins in every environment and for anyone in development.
        if (isEventAdmin || showDeveloperStuff) {
            add(new DiagnosticToolsListItem(DIVIDER_TYPE, null, null, null));
            add(new DiagnosticToolsListItem(SECTION_TYPE, context.getString(R.string.diagnostic_tools_admin_tools_section), null, null));
            add(new DiagnosticToolsListItem(ITEM_TYPE, context.getString(R.string.diagnostic_tools_admin_tools_big_sync), null, null));
            add(new DiagnosticToolsListItem(ITEM_TYPE, context.getString(R.string.diagnostic_tools_admin_tools_query_database), null, "nx://debugDatabase"));
            add(new DiagnosticToolsListItem(ITEM_TYPE, context.getString(R.string.diagnostic_tools_admin_tools_push_notifications), null, "nx://debugPushNotifications"));

            // The label offers the opposite of the screenshot setting currently stored for this
            // environment.
            if (PreferencesHelper.getIsScreenshotEnabledOnSecureWindow(sessionEnvironment)) {
                add(new DiagnosticToolsListItem(ITEM_TYPE, context.getString(R.string.diagnostic_tools_debug_other_disable_screenshots), null, null));
            } else {
                add(new DiagnosticToolsListItem(ITEM_TYPE, context.getString(R.string.diagnostic_tools_debug_other_enable_screenshots), null, null));
            }

            // Nested in the admin block, so these links show in development and to admins in QA,
            // but never in production.
            if (!showReleaseStuff) {
                add(new DiagnosticToolsListItem(ITEM_TYPE, context.getString(R.string.diagnostic_tools_admin_tools_feature_flags), null, "nx://debugFeatureFlags"));
                add(new DiagnosticToolsListItem(ITEM_TYPE, context.getString(R.string.diagnostic_tools_admin_tools_event_features), null, "nx://debugEventFeatures"));
            }
        }
        // Debug additions: anyone in development, or admins in QA; never in production.
        if (showDeveloperStuff || (showQAStuff && isEventAdmin)) {
            add(new DiagnosticToolsListItem(DIVIDER_TYPE, null, null, null));
            add(new DiagnosticToolsListItem(SECTION_TYPE, context.getString(R.string.diagnostic_tools_debug_additions_section), null, null));
            add(new DiagnosticToolsListItem(ITEM_TYPE, context.getString(R.string.diagnostic_tools_debug_additions_sync), null, "nx://debugSync"));
            add(new DiagnosticToolsListItem(ITEM_TYPE, context.getString(R.string.diagnostic_tools_debug_additions_crash_app), null, null));
            add(new DiagnosticToolsListItem(ITEM_TYPE, context.getString(R.string.diagnostic_tools_debug_additions_manage_game_settings), null, "nx://debugGame"));
            add(new DiagnosticToolsListItem(ITEM_TYPE, context.getString(R.string.diagnostic_tools_debug_additions_additional_tools), context.getString(R.string.diagnostic_tools_debug_additions_additional_description), "nx://debugSmartNetworking"));
        }
        // Same reach as the event info condition: development, or admins outside production; the
        // image crop link inside further needs development or QA.
        if (showDeveloperStuff || (!showReleaseStuff && isEventAdmin)) {
            add(new DiagnosticToolsListItem(DIVIDER_TYPE, null, null, null));
            add(new DiagnosticToolsListItem(SECTION_TYPE, context.getString(R.string.diagnostic_tools_debug_other_section), null, null));
            if (showDeveloperStuff || showQAStuff) {
                add(new DiagnosticToolsListItem(ITEM_TYPE, context.getString(R.string.diagnostic_tools_debug_other_image_crop), null, "nx://imageCropperPrototype"));
            }
        }
    }

    /**
     * Returns the system label when the selected event has no stored custom time (null or 0).
     * Otherwise it fills the custom label with today's date and time from GuideHelper, formatted
     * as a medium date with a short time.
     */
    private String dateTimeTitle(Context context) {
        Long customTime = PreferencesHelper.getUsingCustomTime(Event.getSelectedEventOid());
        String date = null;
        if (customTime != null && customTime != 0) {
            DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            Calendar calendar = GuideHelper.getToday(Event.getSelectedEventTimeZone());
            // Without this the formatter would print in the device zone rather than the event zone
            // carried by the calendar.
            dateFormatter.setTimeZone(calendar.getTimeZone());
            date = dateFormatter.format(calendar.getTime());
            date = context.getString(R.string.diagnostic_tools_app_date_time_custom, date);
        } else {
            date = context.getString(R.string.diagnostic_tools_app_date_time_system);
        }
        return date;
    }


    public static class DiagnosticToolsListItem {

        private String type;
        private String title;
        private String subtitle;
        private String nxUrl;

        public DiagnosticToolsListItem(String type, String title, String subtitle, String nxUrl) {
            this.type = type;
            this.title = title;
            this.subtitle = subtitle;
            this.nxUrl = nxUrl;
        }

        public String getType() {
            return type;
        }

        public String getTitle(){
            return title;
        }

        /**
         * Changing the title can change isEnabled, because enablement is keyed on the title text.
         */
        public void setTitle(String title) {
            this.title = title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getNxUrl() {
            return nxUrl;
        }

        /**
         * Enabled unless the row is a section or divider, is the big sync row while
         * SynchronizationClient reports a big sync running, or is the no-crash-report row. Titles
         * are compared with strings freshly loaded from the application context, so a title
         * holding any other text stops matching.
         */
        public boolean isEnabled() {
            boolean isSection = SECTION_TYPE.equals(type) || DIVIDER_TYPE.equals(type);
            if (isSection) {
                return false;
            }
            String bigSyncTitle = ApplicationDelegate.getContext().getString(R.string.diagnostic_tools_admin_tools_big_sync);
            String crashReportTitle = ApplicationDelegate.getContext().getString(R.string.diagnostic_tools_app_info_no_available_crash_report);
            boolean isSyncInProgress = bigSyncTitle.equals(title) && SynchronizationClient.getInstance().isBigSyncing();
            boolean isCrashReportMissing = crashReportTitle.equals(title);
            return !isSyncInProgress && !isCrashReportMissing;
        }
    }

}
