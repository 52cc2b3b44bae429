/*
 * Keeps one JSON object mapping user idents to badge objects. It is read from the stored setting
 * when constructed and written back whole by save(). add and remove change only this in-memory
 * copy, so nothing persists until save() is called. Each instance is its own snapshot, so two
 * instances do not see each other's unsaved changes.
 */
package com.pelnenix.bearing.client.user;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The users' badge data (the user aggregate's badge JSON) by user ident, kept in the app setting
 * "my_badge_cache" so the badge can be shown offline. Changes are written by {@link #save()}.
 */
public class MyBadgeCache {
    private static final String TAG = MyBadgeCache.class.getSimpleName();
    static final String SETTING_NAME = "my_badge_cache";

    private final JSONObject badges;

    public MyBadgeCache() {
        JSONObject stored = null;
        // A missing setting and text that fails to parse both leave the cache empty rather than
        // failing construction.
        String value = AppSetting.settingValueForName(SETTING_NAME);
        if (value != null) {
            try {
                stored = new JSONObject(value);
            } catch (JSONException e) {
                CCLogger.warn(TAG, "MyBadgeCache", "Ignoring an unreadable badge cache");
            }
        }
        badges = (stored != null) ? stored : new JSONObject();
    }

    /** Stores the badge of the user (nothing without an ident or badge). */
    public void add(@Nullable String ident, @Nullable JSONObject badge) {
        if (ident == null || badge == null) {
            return;
        }
        try {
            // Replaces any badge already stored under the same ident.
            badges.put(ident, badge);
        } catch (JSONException e) {
            CCLogger.error(TAG, "add", "Unable to cache the badge of " + ident, e);
        }
    }

    @Nullable
    public JSONObject get(@Nullable String ident) {
        // optJSONObject gives null when the ident is absent or its value is not a JSON object.
        return (ident == null) ? null : badges.optJSONObject(ident);
    }

    public void remove(@Nullable String ident) {
        if (ident != null) {
            badges.remove(ident);
        }
    }

    public void save() {
        AppSetting.saveSettingValueForName(badges.toString(), SETTING_NAME);
    }
}
