/*
 * Keeps debug overrides for a fixed list of feature flags in a static in-memory map, seeded once
 * at class load from per-application SharedPreferences with ApplicationSettings' configured values
 * as defaults, plus a master override switch. isOverridable is true only when the switch is on and
 * the feature is listed, and isOverriddenFeatureEnabled then gives the map's value. Setters change
 * memory only; save writes the switch and every listed flag back to the same preferences.
 */
package com.pelnenix.bearing.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DebugApplicationSettings {
    /**
     * Built during class initialization, so ApplicationDelegate must already have a context and
     * app oid; it is declared above the static blocks because they read it and static initializers
     * run in textual order.
     */
    public static final SharedPreferences SHARED_PREFERENCES = getSharedPrefs();

    private static HashMap<String, Boolean> debugFlags = new HashMap<>();

    private static Boolean overrideFlags;

    public static List<String> debugFeatureNames = new ArrayList<>();
    static {
        debugFeatureNames.add("custom_attendee_fields");
        debugFeatureNames.add("login_update");
        debugFeatureNames.add("game");
        debugFeatureNames.add("diagnostic_tool");
        debugFeatureNames.add("login_inactivity_timeout");
        debugFeatureNames.add("live_qa");
        debugFeatureNames.add("version_checker");
        debugFeatureNames.add("schedule_icons");
        debugFeatureNames.add("activity_feed_comments");
        debugFeatureNames.add("activity_feed_flagging");
        debugFeatureNames.add("session_rules");
        debugFeatureNames.add("sponsorship");
        debugFeatureNames.add("limited_content_client_apps");
        debugFeatureNames.add("travel_data");
        debugFeatureNames.add("session_capacity");
        debugFeatureNames.add("attendee_set_up");
        debugFeatureNames.add("appt_integ_accept_decline");
        debugFeatureNames.add("attendee_profile");
        debugFeatureNames.add("ext_appts_option");
        debugFeatureNames.add("attendee_directory_privacy_client");
        debugFeatureNames.add("core_analytics_integration");
        debugFeatureNames.add("data_center_switch");
        debugFeatureNames.add("access_token_expiration");
        debugFeatureNames.add("custom_terms_and_conditions");
        debugFeatureNames.add("core_appt_detail_view");
        debugFeatureNames.add("secure_login_flow");
        debugFeatureNames.add("polling_visibility");
        debugFeatureNames.add("attendee_privacy_setting_update");
        debugFeatureNames.add("activity_feed_require_login");
        debugFeatureNames.add("group_chat");
        debugFeatureNames.add("core_analytics_single_fact");
        debugFeatureNames.add("time_zone_display");
        debugFeatureNames.add("embedded_video");

        // Each flag takes its saved value if one exists, else the configured one; for example an
        // unsaved game flag whose configured value is true starts as true.
        for (String featureName : debugFeatureNames) {
            boolean value = ApplicationSettings.isConfiguredFeatureEnabled(featureName);
            debugFlags.put(featureName, SHARED_PREFERENCES.getBoolean(featureName, value));
        }
    }

    static {
        // Defaults to off when nothing has been saved.
        overrideFlags = SHARED_PREFERENCES.getBoolean("overrideFlags", false);
    }


    public static void setOverrideFlags(boolean value) {
        overrideFlags = value;
    }


    public static boolean getOverrideFlags() {
        return overrideFlags;
    }


    public static boolean isOverridable(String feature) {
        return (overrideFlags && debugFeatureNames.contains(feature));
    }


    public static void overrideFeatureFlag(String key, boolean value) {
        // Keys outside debugFeatureNames are kept in memory but never saved.
        debugFlags.put(key, value);
    }


    public static boolean isOverriddenFeatureEnabled(String featureName) {
        Boolean flag = debugFlags.get(featureName);
        // Unknown names read as disabled.
        return (flag != null) ? flag.booleanValue() : false;
    }


    private static SharedPreferences getSharedPrefs() {
        String applicationOid = ApplicationDelegate.getAppOid();
        return ApplicationDelegate.getContext().getSharedPreferences(
                String.format("pelnenix_app_preferences_%s", applicationOid),
                Context.MODE_PRIVATE);
    }


    public static void save() {
        SharedPreferences.Editor editor = SHARED_PREFERENCES.edit();
        editor.putBoolean("overrideFlags", overrideFlags);
        for (String featureName : debugFeatureNames) {
            editor.putBoolean(featureName, isOverriddenFeatureEnabled(featureName));
        }
        // apply commits to memory at once and writes to disk in the background.
        editor.apply();
    }
}
