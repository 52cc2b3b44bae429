/*
 * Stores one app-wide setting per name in app_settings as a name/value pair, on top of
 * SyncObject's storage. Static helpers look a row up by name, read it as text or as a boolean,
 * update or insert it, and delete it. saveWithUpdatedAt removes any other row with the same name,
 * so a lookup by name finds one row.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Key/value setting row of the app database (app_settings), the app-wide twin of
 * {@link EventSetting}. attribute_name is kept unique.
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "app_settings")
public class AppSetting extends SyncObject {

    public static final String TAG = AppSetting.class.getSimpleName();

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Adds the two setting columns to the parent's; a new map is built on every call, so
        // propertyNames and propertyType rebuild it each time.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("attribute_name", String.class);
        map.put("attribute_value", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    @Override
    public long saveWithUpdatedAt(Date date) {
        // At most one row per name: another row with the same name is replaced.
        AppSetting existing = settingForName(getAttributeName());
        // The row being saved is kept when its id matches; only a different row with that name is
        // deleted, and that happens before the save.
        if (existing != null && existing.getId() != getId()) {
            existing.delete();
        }
        return super.saveWithUpdatedAt(date);
    }

    @Nullable
    public static AppSetting settingForName(String attributeName) {
        if (attributeName == null) {
            return null;
        }
        // Returns the first matching row, or null when none exists.
        return SyncObject.findFirstByCriteria(AppSetting.class, "attribute_name = ?", attributeName);
    }

    @Nullable
    public static String settingValueForName(String attributeName) {
        AppSetting setting = settingForName(attributeName);
        return (setting != null) ? setting.getAttributeValue() : null;
    }

    /**
     * True when the setting exists and holds a true value ("true", "1", "t", "yes").
     */
    public static boolean settingEnabledForKey(String attributeName) {
        String value = settingValueForName(attributeName);
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        // toBoolean may give null for text it does not read as a boolean, and that counts as
        // false, as does a missing or empty value.
        Boolean enabled = SyncObject.toBoolean(value);
        return enabled != null && enabled;
    }

    /**
     * Updates the row for the name or inserts one. A null value or name does nothing and gives null.
     */
    @Nullable
    public static AppSetting saveSettingValueForName(String value, String name) {
        return saveSettingValueForName(value, name, false);
    }

    /**
     * As above; isUserSetting marks a choice the user made (kept apart from settings the server sends).
     */
    @Nullable
    public static AppSetting saveSettingValueForName(String value, String name, boolean isUserSetting) {
        if (value == null || name == null) {
            return null;
        }
        // An existing row is updated in place and keeps its id; otherwise a new row is given the
        // name.
        AppSetting setting = settingForName(name);
        try {
            if (setting == null) {
                setting = new AppSetting();
                setting.setAttributeName(name);
            }
            setting.setAttributeValue(value);
            // The flag is written on every save, so saving without it resets a user setting to
            // false.
            setting.put("is_user_setting", isUserSetting);
            setting.save();
        } catch (final Exception e) {
            // Errors are logged, not thrown, and the setting is still returned even though it may
            // not have been stored.
            CCLogger.error(TAG, "saveSettingValueForName", String.format("Error saving app setting. name = %s. Error message = %s", name, e.getLocalizedMessage()), e);
        }
        return setting;
    }

    public static void deleteSettingForName(String name) {
        if (name == null) {
            return;
        }
        try {
            AppSetting setting = settingForName(name);
            if (setting != null) {
                setting.delete();
            }
        } catch (final Exception e) {
            // Failures are logged and swallowed, so callers cannot tell whether the row was
            // removed.
            CCLogger.error(TAG, "deleteSettingForName", String.format("Error deleting app setting = %s. Error message = %s", name, e.getLocalizedMessage()), e);
        }
    }

    public String getAttributeName() {
        return getAsString("attribute_name");
    }

    public void setAttributeName(String attributeName) {
        put("attribute_name", attributeName);
    }

    public String getAttributeValue() {
        return getAsString("attribute_value");
    }

    public void setAttributeValue(String attributeValue) {
        put("attribute_value", attributeValue);
    }
}
