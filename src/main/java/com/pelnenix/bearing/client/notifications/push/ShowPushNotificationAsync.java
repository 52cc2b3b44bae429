/*
 * Runs in an AsyncTask background thread because it reads the event from storage. It needs the
 * first Bundle and a non-empty message. event_oid picks the title, which falls back to a string
 * resource when the event or its name is missing or the lookup throws. The notification id and the
 * PendingIntent request code are one value, so a later push with the same oid replaces the shown
 * notification and updates its tap data.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

/**
 * Shows a received push as a system notification (title: the event's name, text: the push's
 * message). Tapping it sends the push's data (extra "extraPushNotification") to
 * PushNotificationSelectedReceiver, which opens its content.
 */
public class ShowPushNotificationAsync extends AsyncTask<Bundle, Void, Void> {

    private static final String TAG = ShowPushNotificationAsync.class.getSimpleName();
    /**
     * Used both to create the channel and to build each notification; the two must match for the
     * notification to show on Android 8 and later.
     */
    static final String CHANNEL_ID = "event_notifications";

    @Override
    protected Void doInBackground(Bundle... payloads) {
        // No payload or no message means nothing is shown.
        if (payloads == null || payloads.length == 0 || payloads[0] == null) {
            return null;
        }
        Bundle payload = payloads[0];
        String message = payload.getString("message");
        if (TextUtils.isEmpty(message)) {
            return null;
        }
        Context context = ApplicationDelegate.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return null;
        }
        String eventOid = payload.getString("event_oid");
        String title = context.getString(R.string.activity_feed_notifications_title);
        try {
            Event event = TextUtils.isEmpty(eventOid) ? null : SyncObject.findFirstByOid(Event.class, eventOid);
            if (event != null && !TextUtils.isEmpty(event.getName())) {
                title = event.getName();
            }
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "doInBackground", "event name not available: " + e.getMessage());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists adds no duplicate, so this runs for every
            // push.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.activity_feed_notifications_title), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Taken from the push oid, or from the message when there is none; two pushes with no oid
        // and the same message therefore share an id, and the later replaces the earlier.
        int id = (payload.getString("oid", message)).hashCode();
        Intent tap = new Intent(context, PushNotificationSelectedReceiver.class);
        tap.putExtra("extraPushNotification", new Bundle(payload));
        // UPDATE_CURRENT puts the newest extras into a reused request code; IMMUTABLE is required
        // for pending intents on recent Android versions.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_notifications)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        manager.notify(id, builder.build());
        return null;
    }
}
