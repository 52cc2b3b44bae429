/*
 * Stores named string settings as rows of the event_settings table, each holding an
 * attribute_name, an attribute_value and an is_user_setting flag in the SyncObject's column
 * values. Static helpers look settings up by name, create or update them, delete them, remove user
 * settings on logout, and clear the "lastDownSyncUTC" value in each downloaded event's own
 * database.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

@Instrumented
@DatabaseTable(tableName = "event_settings")
public class EventSetting extends SyncObject implements IUserSettingable {

    public static final String TAG = EventSetting.class.getSimpleName();
    public static final String TABLE_NAME = "event_settings";

    /**
     * Adds this class's three columns to the superclass's properties; the keys are the same column
     * names the accessors below read and write.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("attribute_name", String.class);
        map.put("attribute_value", String.class);
        map.put("is_user_setting", Boolean.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        Map<String, Class<?>> map = this.propertyNamesAndTypes();
        return map.get(propertyName);
    }

    /**
     * Deletes the first stored row with the same attribute_name before the superclass saves this
     * one, so a save replaces the existing row of that name instead of adding another next to it.
     */
    @Override
    public long saveWithUpdatedAt(Date date) {
        EventSetting existingSetting = SyncObject.findFirstByCriteria(EventSetting.class, "attribute_name = ?", this.getAttributeName());
        //If existing event setting is found we need to delete, there are no user with two settings with the same name
        if (existingSetting != null) {
            existingSetting.delete();
        }
        return super.saveWithUpdatedAt(date);
    }

    @Nullable
    public static EventSetting settingForName(String attributeName) {
        if (attributeName == null) {
            return null;
        }
        // The name is passed as a bound argument for " attribute_name = ?", and the first matching
        // row is returned; a null name skips the query.
        String query = String.format(" %s = ?", "attribute_name");
        return SyncObject.findFirstByCriteria(EventSetting.class, query, attributeName);
    }

    @Nullable
    public static String settingValueForName(String attributeName) {
        EventSetting setting = EventSetting.settingForName(attributeName);
        if(setting != null)
            return setting.getAttributeValue();
        else
            return null;
    }

    /**
     * Runs the three-argument save on the shared thread pool and discards its result; the value
     * comes before the name.
     */
    public static void saveSettingValueForNameAsync(final String value, final String name, final boolean isUserSetting) {
        // saving to DB needs to be on a background thread
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                EventSetting.saveSettingValueForName(value, name, isUserSetting);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Returns null without saving when either argument is null. Otherwise it updates the row found
     * by name or builds a new one. If saving throws, the error is logged and the object is still
     * returned, possibly unsaved.
     */
    public static EventSetting saveSettingValueForName(String value, String name, boolean isUserSetting) {
        // check if name or value is nil.
        if (value == null || name == null) {
            return null;
        }
        EventSetting setting =EventSetting.settingForName(name);
        try {
            // check if the setting object is already saved in db
            if (setting != null) {
                setting.setAttributeValue(value);
                setting.setIsUserSetting(isUserSetting);
                setting.save();
            } else{
                setting = new EventSetting();
                setting.setAttributeName(name);
                setting.setIsUserSetting(isUserSetting);
                setting.setAttributeValue(value);
                setting.save();
            }
        } catch (final Exception e) {
            CCLogger.error(TAG, "saveSettingValueForName", String.format("Error saving setting to database. name = %s, value = %s, isUserSetting = %s. Error message = %s", name, value, isUserSetting, e.getLocalizedMessage()), e);
        }
        return setting;
    }

    /**
     * Saves as a non-user setting.
     */
    public static EventSetting saveSettingValueForName(String value, String name) {
        EventSetting result = EventSetting.saveSettingValueForName(value, name, false);
        return result;
    }

    /**
     * Stores the number as its decimal text, for example 42 as "42".
     */
    public static EventSetting saveSettingValueForName(int value, String name, boolean isUserSetting) {
        String valueString = String.valueOf(value);
        EventSetting result = EventSetting.saveSettingValueForName(valueString, name, isUserSetting);
        return result;
    }

    /**
     * Stores the array's JSON text as a non-user setting.
     */
    public static EventSetting saveSettingValueForName(@NonNull JSONArray jsonArray, String name) {
        String value = jsonArray instanceof JSONArray ? JSONArrayInstrumentation.toString(jsonArray) : jsonArray.toString();
        EventSetting result = EventSetting.saveSettingValueForName(value, name, false);
        return result;
    }

    /**
     * delete the setting object which for a specific name
     */
    public static void deleteSettingForName(String name) {
        // A null name is ignored, and failures while finding or deleting are logged rather than
        // thrown.
        try {
            if (name == null) {
                return;
            }

            SyncObject setting  = EventSetting.settingForName(name);

            if (setting != null)
                setting.delete();

        } catch (final Exception e) {
            CCLogger.error(TAG, "deleteSettingForName", String.format("Error deleting event setting = %s. Error message = %s", name, e.getLocalizedMessage()), e);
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
    /**
     * Reads the flag through getAsBoolean on the stored column value.
     */
    @Override
    public boolean getIsUserSetting() {
        return getAsBoolean("is_user_setting");
    }
    public void setIsUserSetting(Boolean isUserSetting) {
        put("is_user_setting", isUserSetting);
    }

    /**
     * Removes, in one statement against the event-context database, every row whose
     * is_user_setting matches the string "1"; other settings stay.
     */
    public static void cleanupOnLogout() {
        //Delete user settings from event settings when logout
        String sqlStatement = String.format("%s=?", "is_user_setting");
        StorageManager.getInstance().getDatabaseQueryHelper().delete(DBContext.DBContextType.EVENT, "event_settings",
                sqlStatement, new String[] {"1"});
    }

    /**
     * Includes the oid so log lines can be matched to stored rows.
     */
    @Override
    public String toString() {

        String desc = " setting name : " + getAttributeName() + ", value : " + getAttributeValue()
        + ", is user setting : " + getIsUserSetting() + ", oid : " + getOid();
        return desc;
    }

    /**
     * For each downloaded event oid, opens that event's own database context and sets
     * attribute_value to null on its "lastDownSyncUTC" row, leaving the row in place. The same
     * ContentValues is reused for every update, and an empty oid list means no updates.
     */
    public static void resetLastSyncDateForDownloadedEvents(final @NonNull Context context) {

        final List<String> oids = Event.getDownloadedEventOids(context);
        final String KEY_NAME = "lastDownSyncUTC";
        final ContentValues values = new ContentValues();
        values.put("attribute_value", (String) null);
        for (String eventOid : oids) {
            final com.pelnenix.bearing.client.util.db.DBContext.EventDb dbContext =
                    new com.pelnenix.bearing.client.util.db.DBContext.EventDb(eventOid);
            StorageManager.getInstance().getDatabaseQueryHelper().
                    update(dbContext, "event_settings", values, "attribute_name = ?", new String[]{KEY_NAME});
        }
    }
}
