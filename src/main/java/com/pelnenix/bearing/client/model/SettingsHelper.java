/*
 * Resolves a setting name to its text value, choosing between the event and app settings stores,
 * and turns values into booleans or parsed JSON. Without an active event database only the app
 * settings are read. With one, an event value wins, and a null event value falls back to the app
 * value. The overloads that take a context type skip that fallback and read one store only.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads settings by name: event settings of the active event first, then app settings.
 * JSON-valued settings are returned parsed.
 */
public final class SettingsHelper {

    private SettingsHelper() {
    }

    /**
     * The value of the setting: the active event's setting if it has one, else the app setting.
     */
    @Nullable
    public static String settingValueForName(String name) {
        String value = null;
        // An empty active event oid means no event database is open, so the event store is not
        // queried.
        if (!TextUtils.isEmpty(StorageManager.getActiveEventDatabaseOid())) {
            value = EventSetting.settingValueForName(name);
        }
        // Only null falls back; an event setting stored as an empty string is returned as it is.
        if (value == null) {
            value = AppSetting.settingValueForName(name);
        }
        return value;
    }

    @Nullable
    public static String settingValueForName(String name, DBContext.DBContextType contextType) {
        if (contextType == DBContext.DBContextType.EVENT) {
            return EventSetting.settingValueForName(name);
        }
        return AppSetting.settingValueForName(name);
    }

    /**
     * Goes through SyncObject.toBoolean: "1", "t", "true", "y" and "yes" give true, while a
     * missing setting or unrecognised text gives false.
     */
    public static boolean settingEnabledForKey(String name) {
        Boolean enabled = SyncObject.toBoolean(settingValueForName(name));
        return enabled != null && enabled;
    }

    /**
     * The app setting parsed as JSON: a JSONObject or JSONArray, or null when missing or not JSON.
     */
    @Nullable
    public static Object settingJSONForName(String name) {
        return settingJSONForName(name, DBContext.DBContextType.APP);
    }

    @Nullable
    public static Object settingJSONForName(String name, DBContext.DBContextType contextType) {
        return parseJSON(settingValueForName(name, contextType));
    }

    public static AppSetting saveAppSettingValueForName(String value, String name) {
        return AppSetting.saveSettingValueForName(value, name);
    }

    /**
     * Example: "  [1,2]" is trimmed and gives a JSONArray. "abc" or malformed JSON gives null
     * rather than throwing.
     */
    @Nullable
    static Object parseJSON(@Nullable String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String trimmed = value.trim();
        try {
            if (trimmed.startsWith("{")) {
                return new JSONObject(trimmed);
            } else if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed);
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }
}
