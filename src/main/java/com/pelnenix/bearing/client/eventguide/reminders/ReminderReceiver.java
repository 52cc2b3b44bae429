/*
 * Builds the alarm intent of a reminder and, when the alarm fires, posts a "starts soon"
 * notification for the item. buildIntent puts the table name and oid into the data Uri, which
 * keeps each item's PendingIntent distinct, and puts the same values into extras for the receiver.
 * onReceive reads those extras back, loads the event for the notification's styling, and writes a
 * text that includes the start time. When the item is complete, it also adds a tap action through
 * GlobalNavigationReceiver. The fixed tag together with the oid's hash names the notification, so
 * a later notification for the same item replaces the earlier one.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.pelnenix.bearing.GlobalNavigationReceiver;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;

import java.util.Date;

/**
 * Fired by the alarm of a reminder: shows a notification that the session / schedule item starts
 * soon; tapping it opens the item's detail in its event.
 */
public class ReminderReceiver extends BroadcastReceiver {

    public static final String ACTION_REMINDER = "com.pelnenix.reminder.FIRE";
    private static final String EXTRA_TABLE_NAME = "tableName";
    private static final String EXTRA_OID = "oid";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_START = "start";
    private static final String EXTRA_EVENT_OID = "eventOid";
    private static final String NOTIFICATION_TAG = "com.pelnenix.reminder.notification";

    static Intent buildIntent(Context context, String tableName, String oid, @Nullable String title,
                              @Nullable Date start, @Nullable String eventOid) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(ACTION_REMINDER);
        intent.setData(Uri.parse("reminder://" + tableName + "/" + oid));
        if (title != null) {
            intent.putExtra(EXTRA_TITLE, title);
        }
        if (start != null) {
            // Stored as epoch milliseconds; when it is absent, onReceive reads 0 and shows only
            // the title.
            intent.putExtra(EXTRA_START, start.getTime());
        }
        if (eventOid != null) {
            intent.putExtra(EXTRA_EVENT_OID, eventOid);
        }
        intent.putExtra(EXTRA_TABLE_NAME, tableName);
        intent.putExtra(EXTRA_OID, oid);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored, so only reminder alarms post
        // notifications.
        if (intent == null || !ACTION_REMINDER.equals(intent.getAction())) {
            return;
        }
        String tableName = intent.getStringExtra(EXTRA_TABLE_NAME);
        String oid = intent.getStringExtra(EXTRA_OID);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String eventOid = intent.getStringExtra(EXTRA_EVENT_OID);
        long start = intent.getLongExtra(EXTRA_START, 0L);

        // An empty event oid skips the lookup, and NotificationHelper then gets a null event.
        Event event = TextUtils.isEmpty(eventOid) ? null : SyncObject.findFirstByOid(Event.class, eventOid);
        NotificationCompat.Builder builder = NotificationHelper.buildNotification(event, context);
        // With a start, the title and the time are put into the reminder string, and the time
        // follows the device's 12- or 24-hour setting; without one, the text is just the title,
        // which may be null.
        String text = start > 0
                ? context.getString(R.string.reminder_notification_text, title != null ? title : "",
                DateFormat.getTimeFormat(context).format(new Date(start)))
                : title;
        builder.setContentText(text);
        NotificationHelper.buildBigNotification(event, builder, text, null);
        builder.setAutoCancel(true);
        // The tap action needs the event, table and oid; if one is missing, tapping only dismisses
        // the notification because of auto-cancel.
        if (!TextUtils.isEmpty(eventOid) && !TextUtils.isEmpty(tableName) && !TextUtils.isEmpty(oid)) {
            Uri detail = Uri.parse(NavigatorUrl.detailUrlWithTableNameAndOid(tableName, oid));
            Intent open = new Intent(Intent.ACTION_VIEW).setData(GlobalNavigationReceiver.generateGlobalNavigationUri(detail, eventOid));
            open.setClass(context, GlobalNavigationReceiver.class);
            // Uses the oid's hash as request code; the navigation Uri differs per item, so each
            // notification opens its own detail.
            builder.setContentIntent(PendingIntent.getBroadcast(context, oid.hashCode(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // The same tag and oid hash replace an earlier notification for the item; a null oid
            // always uses id 0.
            manager.notify(NOTIFICATION_TAG, oid != null ? oid.hashCode() : 0, builder.build());
        }
    }
}
