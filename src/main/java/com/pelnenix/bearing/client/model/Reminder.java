/*
 * Reminder rows tie a reminder to an entity record and store the entry's start and the time the
 * reminder fires, both through the UTC date accessors. The static helpers turn a reminder choice
 * index into minutes before the start and back, and find a record's reminder by its oid.
 */
package com.pelnenix.bearing.client.model;

import androidx.annotation.Nullable;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A reminder of a schedule entry (table reminders): the entity it belongs to, the entry's start
 * and when the reminder fires.
 */
@DatabaseTable(tableName = "reminders")
public class Reminder extends SyncObject {

    /** Minutes before the start for each reminder choice; index 0 = no reminder. */
    private static final int[] INTERVAL_MINUTES = {-1, 0, 15, 30, 60};

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        map.put("start_datetime", Date.class);
        map.put("fire_date", Date.class);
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

    /** Minutes before the start for the choice (-1 = none; out of range = none). */
    public static int reminderIntervalMinutesForIndex(int index) {
        // Example: index 2 gives 15 and index 4 gives 60; index 0, or any index outside 0..4,
        // gives -1.
        return (index >= 0 && index < INTERVAL_MINUTES.length) ? INTERVAL_MINUTES[index] : -1;
    }

    /** The choice for a number of minutes: the largest interval not above it (0 = none). */
    public static Number reminderIntervalIndexForMinutes(int minutes) {
        // Checks every choice after index 0 and keeps the last one whose minutes fit; the table
        // rises, so that is the largest. Example: 20 minutes passes 0 and 15 but not 30, giving 2;
        // 0 minutes gives 1; a negative value stays at 0.
        int result = 0;
        for (int i = 1; i < INTERVAL_MINUTES.length; i++) {
            if (minutes >= INTERVAL_MINUTES[i]) {
                result = i;
            }
        }
        return result;
    }

    /** The reminder of an entity record (e.g. a schedule item's oid). */
    @Nullable
    public static Reminder reminderForOid(@Nullable String entityRecordOid) {
        // Matches on entity_record_oid alone, not on entity_table_name, and takes the first row
        // found.
        return (entityRecordOid == null) ? null
                : SyncObject.findFirstByField(Reminder.class, "entity_record_oid", entityRecordOid);
    }

    public static boolean reminderExistsFor(@Nullable Session session) {
        // A null session, or one without a stored reminder, gives false.
        return session != null && reminderForOid(session.getOid()) != null;
    }

    public String getEntityTableName() { return getAsString("entity_table_name"); }
    public void setEntityTableName(String table) { put("entity_table_name", table); }
    public String getEntityRecordOid() { return getAsString("entity_record_oid"); }
    public void setEntityRecordOid(String oid) { put("entity_record_oid", oid); }
    public Date getStartDatetime() { return getAsUTCDate("start_datetime"); }
    public void setStartDatetime(Date date) { putUTC("start_datetime", date); }
    public Date getFireDate() { return getAsUTCDate("fire_date"); }
    public void setFireDate(Date date) { putUTC("fire_date", date); }
}
