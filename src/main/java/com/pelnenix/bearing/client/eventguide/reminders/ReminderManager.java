/*
 * Creates, updates or removes the reminder of a session or schedule item and keeps its alarm in
 * step with the stored row. A dialog choice enters through
 * dialogSelectedOptionAtIndexWithRemindable, which turns the index into minutes, saves the
 * Reminder with its start and fire dates, and then schedules an alarm whose intent
 * ReminderReceiver.buildIntent builds. Scheduling and cancelling build PendingIntents with the
 * same data Uri and request code, so a later cancel finds the alarm set earlier. Each change is
 * reported to analytics, and a failure there only logs a warning.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.Date;
import java.util.List;

/**
 * Keeps the reminders of sessions and schedule items: a row in the reminders table and an alarm
 * that fires {@link ReminderReceiver} the chosen number of minutes before the start.
 */
public class ReminderManager {

    private static final String TAG = ReminderManager.class.getSimpleName();

    private final Context context;

    public ReminderManager(@NonNull Context context) {
        // Keeps the application context, so a manager created from a fragment does not hold on to
        // its activity while alarms are set or cancelled.
        this.context = context.getApplicationContext();
    }

    /**
     * Applies the reminder choice of the reminder dialog (index into
     * {@link Reminder#reminderIntervalMinutesForIndex(int)}; 0 = no reminder) to the session or
     * schedule item.
     *
     * @return true if a reminder was created or updated, false if it was removed / none was set
     */
    public boolean dialogSelectedOptionAtIndexWithRemindable(int index, @NonNull SyncObject remindable,
                                                             @Nullable TrackedParameterContext actionContext) {
        // A negative interval means "no reminder", so any stored reminder is removed instead of
        // saved.
        int minutes = Reminder.reminderIntervalMinutesForIndex(index);
        String tableName = remindable.getTableName();
        String oid = remindable.getOid();
        Reminder reminder = Reminder.reminderForOid(oid);
        if (minutes < 0) {
            if (reminder != null) {
                // The alarm is cancelled before the row is deleted, while the reminder's table
                // name and oid are still at hand to rebuild the matching PendingIntent.
                cancelAlarm(reminder);
                reminder.delete();
                logReminder(actionContext, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED, null, tableName, oid);
            }
            return false;
        }
        // The start is read in the selected event's time zone, so the fire date is the right
        // instant for that event.
        Date start = remindable.getDate("start_datetime", Event.getSelectedEventTimeZone());
        // Without a start no fire date can be derived, so an existing reminder and its alarm are
        // left as they were.
        if (start == null) {
            CCLogger.warn(TAG, "no start time for " + tableName + " " + oid);
            return false;
        }
        if (reminder == null) {
            reminder = new Reminder();
            reminder.setEntityTableName(tableName);
            reminder.setEntityRecordOid(oid);
        } else {
            // Drops the alarm for the old fire date before the new one is computed and set.
            cancelAlarm(reminder);
        }
        reminder.setStartDatetime(start);
        // The fire date is the start minus the interval, e.g. a start of 10:00 and 15 minutes
        // gives 9:45; the long literal keeps the product from overflowing int.
        reminder.setFireDate(new Date(start.getTime() - minutes * 60_000L));
        // Saved before scheduling, because scheduleAlarm reads the fire date back from this
        // reminder; if that date has passed, the row is still saved and true is returned, but no
        // alarm is set.
        reminder.save();
        scheduleAlarm(reminder, remindable.getAsString("name"));
        logReminder(actionContext, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED, String.valueOf(minutes), tableName, oid);
        return true;
    }

    /**
     * Cancels every pending reminder alarm (the reminders table is wiped by the log out itself).
     */
    public void removeAllAlarmsForLogOut() {
        // Needs the stored reminders to find the alarms, so it must run before the log out wipes
        // the reminders table.
        List<Reminder> reminders = SyncObject.allObjectsOfClass(Reminder.class);
        for (Reminder reminder : reminders) {
            cancelAlarm(reminder);
        }
    }

    private void scheduleAlarm(@NonNull Reminder reminder, @Nullable String title) {
        Date fireDate = reminder.getFireDate();
        // A fire date already in the past gets no alarm, e.g. a 60-minute reminder for a session
        // that starts in 30 minutes.
        if (fireDate == null || fireDate.getTime() < System.currentTimeMillis()) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = ReminderReceiver.buildIntent(context, reminder.getEntityTableName(), reminder.getEntityRecordOid(),
                title, reminder.getStartDatetime(), Event.getSelectedEventOid());
        // RTC_WAKEUP uses wall-clock time and wakes the device; set may deliver the alarm late
        // when the system batches alarms.
        alarmManager.set(AlarmManager.RTC_WAKEUP, fireDate.getTime(), pendingIntent(reminder, intent));
    }

    private void cancelAlarm(@NonNull Reminder reminder) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // Title, start and event oid are left out because PendingIntent matching ignores extras;
        // the action, data Uri, component and request code are enough to find the scheduled alarm.
        Intent intent = ReminderReceiver.buildIntent(context, reminder.getEntityTableName(), reminder.getEntityRecordOid(),
                null, null, null);
        alarmManager.cancel(pendingIntent(reminder, intent));
    }

    private PendingIntent pendingIntent(Reminder reminder, Intent intent) {
        // The request code is the oid's hash, and a null oid uses the empty key; two items whose
        // hashes collide still get distinct PendingIntents because their data Uris differ.
        String key = reminder.getEntityRecordOid() != null ? reminder.getEntityRecordOid() : "";
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
        // rescheduled alarm carries the new title and start.
        return PendingIntent.getBroadcast(context, key.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void logReminder(@Nullable TrackedParameterContext actionContext, TrackedParameterValue action,
                                     @Nullable String offset, String tableName, String oid) {
        try {
            // Null table names and oids are sent as empty strings, and runtime failures are caught
            // so analytics can never undo or break a reminder change.
            AnalyticsEngine.logEventReminderSet(actionContext, action, offset, tableName != null ? tableName : "", oid != null ? oid : "");
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "reminder metric not logged");
        }
    }
}
