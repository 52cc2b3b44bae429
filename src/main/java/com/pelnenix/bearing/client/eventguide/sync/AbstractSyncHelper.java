/*
 * Stores sync dates as event settings of the selected event and reads them back, always formatting
 * and parsing in UTC, so a value written by persistSyncEventSetting parses the same way in
 * getSyncEventSettingDate.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.util.date.DateFormatterConstants;

import java.util.Date;

/**
 * Shared helpers of the sync tasks.
 */
public abstract class AbstractSyncHelper {

    /**
     * Stores a sync date as an event setting of the selected event, in the database date format
     * (UTC), so SyncDateHelper.getDate can read it back.
     */
    public static void persistSyncEventSetting(String settingName, Date date) {
        // A missing name or date writes nothing, and any value stored earlier stays in place.
        if (settingName == null || date == null) {
            return;
        }
        EventSetting.saveSettingValueForName(SyncDateHelper.formatForDB(date, DateFormatterConstants.UTC_TZ), settingName);
    }

    /**
     * Reads back a date stored with {@link #persistSyncEventSetting}; null when none is stored.
     */
    public static Date getSyncEventSettingDate(String settingName) {
        String value = EventSetting.settingValueForName(settingName);
        // An empty value counts as unset, so a cleared setting also gives null.
        if (value == null || value.length() == 0) {
            return null;
        }
        return SyncDateHelper.getDate(value, DateFormatterConstants.UTC_TZ);
    }
}
