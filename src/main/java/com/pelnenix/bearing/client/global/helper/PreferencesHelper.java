/*
 * Reads and writes small values in two kinds of SharedPreferences file: one app file named after
 * the app oid, and one file per event named after both the app and event oids. Each call opens its
 * file through the application context. Each event's data center and database password sit in the
 * app file under keys ending in the event oid, so dropping an event has to touch both files. Most
 * writes use apply; the app data center, the database password, the device id and the event clear
 * use commit and are on disk before the call returns.
 */
package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.notifications.push.PushNotification;

import java.util.UUID;

/**
 * Small values kept in SharedPreferences. App-wide values live in
 * "pelnenix_app_preferences_app&lt;appOid&gt;", per-event values in
 * "pelnenix_app_preferences_app&lt;appOid&gt;_event&lt;eventOid&gt;" (the same file
 * Context.getEventSharedPreferences() opens for the selected event), which is dropped with the
 * event.
 */
public final class PreferencesHelper {

    /**
     * The only public key; callers pass it to the generic per-event boolean methods, while every
     * other key is reached through its own typed method.
     */
    public static final String HAS_SHOWN_ATTENDEE_NOT_YET_ACTIVE = "hasShownAttendeeNotYetActive";

    private static final String SELECTED_APP_DATA_CENTER = "selectedAppDataCenter";
    /**
     * Keys ending in an underscore are prefixes: an event oid, environment or name is appended, so
     * one app file holds one value per event or per name.
     */
    private static final String EVENT_DATA_CENTER = "eventDataCenter_";
    private static final String HAS_EVENT_OPENED_BEFORE = "hasEventOpenedBefore";
    private static final String CURRENT_BANNER_INDEX = "currentBannerIndex";
    private static final String LAST_USER = "lastUser";
    private static final String INACTIVITY_TIMESTAMP = "inactivityTimestamp";
    private static final String SCREENSHOT_ENABLED_ON_SECURE_WINDOW = "screenshotEnabledOnSecureWindow_";
    private static final String USING_CUSTOM_TIME = "usingCustomTime";
    private static final String SYNC_LOGGING_ENABLED = "syncLoggingEnabled";
    private static final String SYNC_ERROR_LOGGING_ENABLED = "syncErrorLoggingEnabled";
    private static final String SYNC_NOTIFICATIONS_ENABLED = "syncNotificationsEnabled";
    private static final String USER_ONE_TIME = "userOneTime_";
    private static final String DB_ENCRYPTED_PASSWORD = "dbEncryptedPassword_";
    private static final String DEVICE_ID = "deviceId";
    private static final String EVENT_OPENED_TIMESTAMP = "eventOpenedTimestamp";
    private static final String IS_FIRST_LOAD = "isFirstLoad";
    private static final String LAST_PUSH_NOTIFICATION = "lastPushNotification";
    private static final String PLAYER_KEY = "playerKey_";
    private static final String PLAYER_SETTINGS_UPDATED = "playerSettingsUpdated";
    private static final String PUSH_TOKEN = "pushToken";

    private PreferencesHelper() {
    }

    /**
     * Each helper call looks its file up again instead of keeping a SharedPreferences field; the
     * platform keeps one instance per file name.
     */
    private static Context context() {
        return ApplicationDelegate.getContext();
    }

    private static SharedPreferences appPreferences() {
        return context().getSharedPreferences(
                String.format("pelnenix_app_preferences_app%s", ApplicationDelegate.getAppOid()),
                Context.MODE_PRIVATE);
    }

    private static SharedPreferences eventPreferences(@Nullable String eventOid) {
        return context().getSharedPreferences(eventPreferencesName(eventOid), Context.MODE_PRIVATE);
    }

    private static String eventPreferencesName(@Nullable String eventOid) {
        // Example: app oid "12" and event "34" give "pelnenix_app_preferences_app12_event34"; a
        // null event oid is formatted as the text "null".
        return String.format("pelnenix_app_preferences_app%s_event%s", ApplicationDelegate.getAppOid(), eventOid);
    }

    // Data centers

    /** The data center chosen for the app; the default data center until one is chosen. */
    @NonNull
    public static String getSelectedAppDataCenter() {
        String dataCenter = appPreferences().getString(SELECTED_APP_DATA_CENTER, null);
        // An empty stored string counts as unset, so the default data center is returned.
        return TextUtils.isEmpty(dataCenter) ? HostProviderManager.getDefaultAppDataCenter() : dataCenter;
    }

    /** Stores the app's data center and makes it the one hosts are resolved with. */
    public static void setSelectedAppDataCenter(String dataCenter) {
        // commit has written the value to disk before the host provider manager is reset below.
        appPreferences().edit().putString(SELECTED_APP_DATA_CENTER, dataCenter).commit();
        HostProviderManager.resetDataCenterToDefault();
    }

    /** Switches the app between the "us" and "eu" data centers. */
    public static void toggleDataCenter() {
        // Any value other than "eu", including the default, becomes "eu"; only "eu" becomes "us".
        setSelectedAppDataCenter("eu".equals(getSelectedAppDataCenter()) ? "us" : "eu");
    }

    /** The data center an event lives on; the app's data center when none was stored. */
    public static String getEventDataCenter(String eventOid) {
        String dataCenter = appPreferences().getString(EVENT_DATA_CENTER + eventOid, null);
        // Resolution order: the event's stored value, then the app's selected data center, then
        // the default.
        return TextUtils.isEmpty(dataCenter) ? getSelectedAppDataCenter() : dataCenter;
    }

    public static void setEventDataCenter(String eventOid, String dataCenter) {
        appPreferences().edit().putString(EVENT_DATA_CENTER + eventOid, dataCenter).apply();
    }

    // Per event

    public static boolean hasEventOpenedBefore(String eventOid) {
        return eventPreferences(eventOid).getBoolean(HAS_EVENT_OPENED_BEFORE, false);
    }

    public static void setHasEventOpenedBefore(String eventOid, boolean openedBefore) {
        eventPreferences(eventOid).edit().putBoolean(HAS_EVENT_OPENED_BEFORE, openedBefore).apply();
    }

    public static void setCurrentBannerIndexForEvent(String eventOid, int index) {
        eventPreferences(eventOid).edit().putInt(CURRENT_BANNER_INDEX, index).apply();
    }

    /** Drops every per-event value of the event. */
    public static void deleteLocalSharedPreferenceForEvent(String eventOid) {
        // The event file is emptied and committed right away; the two app-file keys for the event
        // are removed with apply.
        eventPreferences(eventOid).edit().clear().commit();
        appPreferences().edit()
                .remove(EVENT_DATA_CENTER + eventOid)
                .remove(DB_ENCRYPTED_PASSWORD + eventOid)
                .apply();
    }

    /** The user last signed in to the event (an empty string after log-out). */
    public static void setLastUser(String user, String eventOid) {
        eventPreferences(eventOid).edit().putString(LAST_USER, user).apply();
    }

    public static void setInactivityTimestampForEvent(String eventOid, long timestamp) {
        eventPreferences(eventOid).edit().putLong(INACTIVITY_TIMESTAMP, timestamp).apply();
    }

    /** A debug "today" for the event in ms, or null when the real clock is used. */
    @Nullable
    public static Long getUsingCustomTime(String eventOid) {
        SharedPreferences preferences = eventPreferences(eventOid);
        // contains is checked because a getLong default of 0 could not tell "unset" from a stored
        // 0; the setter never stores 0.
        return preferences.contains(USING_CUSTOM_TIME) ? preferences.getLong(USING_CUSTOM_TIME, 0L) : null;
    }

    /** Sets the debug "today" of the event (ms); null or 0 goes back to the real clock. */
    public static void setUsingCustomTime(String eventOid, @Nullable Long time) {
        SharedPreferences.Editor editor = eventPreferences(eventOid).edit();
        // Example: passing 0 or null removes the key, and the getter then returns null, which
        // means the real clock.
        if (time == null || time == 0L) {
            editor.remove(USING_CUSTOM_TIME);
        } else {
            editor.putLong(USING_CUSTOM_TIME, time);
        }
        editor.apply();
    }

    public static void setSyncLoggingEnabled(String eventOid, boolean enabled) {
        eventPreferences(eventOid).edit().putBoolean(SYNC_LOGGING_ENABLED, enabled).apply();
    }

    public static void setSyncErrorLoggingEnabled(String eventOid, boolean enabled) {
        eventPreferences(eventOid).edit().putBoolean(SYNC_ERROR_LOGGING_ENABLED, enabled).apply();
    }

    public static void setSyncNotificationsEnabled(String eventOid, boolean enabled) {
        eventPreferences(eventOid).edit().putBoolean(SYNC_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    public static boolean isSyncLoggingEnabled(String eventOid) {
        return eventPreferences(eventOid).getBoolean(SYNC_LOGGING_ENABLED, false);
    }

    public static boolean isSyncErrorLoggingEnabled(String eventOid) {
        return eventPreferences(eventOid).getBoolean(SYNC_ERROR_LOGGING_ENABLED, false);
    }

    public static boolean areSyncNotificationsEnabled(String eventOid) {
        return eventPreferences(eventOid).getBoolean(SYNC_NOTIFICATIONS_ENABLED, false);
    }

    public static boolean getBooleanPreferenceForEvent(String eventOid, String key) {
        return eventPreferences(eventOid).getBoolean(key, false);
    }

    public static void setBooleanPreferenceForEvent(String eventOid, String key, boolean value) {
        eventPreferences(eventOid).edit().putBoolean(key, value).apply();
    }

    /** A per-event flag that belongs to the event's last signed-in user. */
    public static boolean getBooleanUserOneTimePreferenceForEvent(String eventOid, String key) {
        return eventPreferences(eventOid).getBoolean(userOneTimeKey(eventOid, key), false);
    }

    public static void setBooleanUserOneTimePreferenceForEvent(String eventOid, String key, boolean value) {
        eventPreferences(eventOid).edit().putBoolean(userOneTimeKey(eventOid, key), value).apply();
    }

    private static String userOneTimeKey(String eventOid, String key) {
        // Example: last user "u1" and key "tour" give "userOneTime_u1_tour"; with no or empty last
        // user it is "userOneTime__tour". Changing the last user therefore switches which set of
        // flags is read.
        return USER_ONE_TIME + eventPreferences(eventOid).getString(LAST_USER, "") + "_" + key;
    }

    public static long getEventOpenedTimestamp(String eventOid) {
        return eventPreferences(eventOid).getLong(EVENT_OPENED_TIMESTAMP, 0L);
    }

    public static void setEventOpenedTimestamp(String eventOid, long timestamp) {
        eventPreferences(eventOid).edit().putLong(EVENT_OPENED_TIMESTAMP, timestamp).apply();
    }

    @Nullable
    public static PushNotification getLastPushNotification(String eventOid) {
        String json = eventPreferences(eventOid).getString(LAST_PUSH_NOTIFICATION, null);
        // The stored text is what the setter wrote with toString, and it is rebuilt with the
        // String constructor, so the two must stay each other's inverse.
        return json != null ? new PushNotification(json) : null;
    }

    public static void setLastPushNotification(String eventOid, PushNotification notification) {
        // Putting a null string removes the key, so after a null notification the getter returns
        // null.
        eventPreferences(eventOid).edit()
                .putString(LAST_PUSH_NOTIFICATION, notification != null ? notification.toString() : null)
                .apply();
    }

    public static boolean havePlayerSettingsBeenUpdated(String eventOid) {
        return eventPreferences(eventOid).getBoolean(PLAYER_SETTINGS_UPDATED, false);
    }

    public static void setPlayerSettingsUpdated(String eventOid, boolean updated) {
        eventPreferences(eventOid).edit().putBoolean(PLAYER_SETTINGS_UPDATED, updated).apply();
    }

    // App wide

    public static boolean getIsScreenshotEnabledOnSecureWindow(String environment) {
        // Stored once per environment string; false until set.
        return appPreferences().getBoolean(SCREENSHOT_ENABLED_ON_SECURE_WINDOW + environment, false);
    }

    public static void setIsScreenshotEnabledOnSecureWindow(String environment, boolean enabled) {
        appPreferences().edit().putBoolean(SCREENSHOT_ENABLED_ON_SECURE_WINDOW + environment, enabled).apply();
    }

    /** The event database's password as encrypted with the Keystore, or null. */
    @Nullable
    public static String getDbEncryptedPassword(String eventOid) {
        return appPreferences().getString(DB_ENCRYPTED_PASSWORD + eventOid, null);
    }

    public static void setDbEncryptedPassword(String eventOid, String encryptedPassword) {
        // commit, so the encrypted password is on disk before the database is opened with it.
        appPreferences().edit().putString(DB_ENCRYPTED_PASSWORD + eventOid, encryptedPassword).commit();
    }

    /** A random id made on first use and kept for the install. */
    @NonNull
    public static synchronized String getDeviceId() {
        // The method is synchronized, so two first calls cannot each make and store a different
        // id. commit persists the new id before it is returned.
        SharedPreferences preferences = appPreferences();
        String deviceId = preferences.getString(DEVICE_ID, null);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    /** True until the first app session has been logged. */
    public static boolean getIsFirstLoad() {
        // Defaults to true, so a fresh install reads as a first load until setIsFirstLoad(false)
        // is called.
        return appPreferences().getBoolean(IS_FIRST_LOAD, true);
    }

    public static void setIsFirstLoad(boolean isFirstLoad) {
        appPreferences().edit().putBoolean(IS_FIRST_LOAD, isFirstLoad).apply();
    }

    /** A legacy player encryption key, or null when none is stored. */
    @Nullable
    public static byte[] getPlayerKey(String name) {
        String encoded = appPreferences().getString(PLAYER_KEY + name, null);
        // Decodes with NO_WRAP; text that is not valid Base64 makes Base64.decode throw
        // IllegalArgumentException.
        return encoded != null ? Base64.decode(encoded, Base64.NO_WRAP) : null;
    }

    public static void removePlayerKey(String name) {
        appPreferences().edit().remove(PLAYER_KEY + name).apply();
    }

    @Nullable
    public static String getPushToken() {
        // Null until a token has been stored.
        return appPreferences().getString(PUSH_TOKEN, null);
    }

    public static void setPushToken(String token) {
        appPreferences().edit().putString(PUSH_TOKEN, token).apply();
    }
}
