/*
 * Builds and posts the app's notifications on two channels: event notifications at default
 * importance and map download progress at low importance. Each entry point first makes sure its
 * channel exists, then fills a compat builder. Event builders are returned for the caller to
 * finish and post, while the map notification is posted here under one fixed tag and id, so every
 * progress call replaces the previous one.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;

/**
 * Builds the app's system notifications: event notifications (e.g. from beacons), titled with
 * the event's name, and the progress notification of a map download.
 */
public class NotificationHelper {

    public static final String EVENT_CHANNEL_ID = "event_notifications";
    public static final String MAP_CHANNEL_ID = "map_downloads";
    private static final String MAP_NOTIFICATION_TAG = "com.pelnenix.map.notification";
    /**
     * Together with the tag, identifies the single map notification; posting again with both
     * updates it in place.
     */
    private static final int MAP_NOTIFICATION_ID = 1;

    private final Context context;

    public NotificationHelper(@NonNull Context context) {
        // Keeps the application context so a helper created from an activity does not hold on to
        // that activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Below Android O channels don't exist and the channel id is ignored, so nothing is done. A
     * channel is only created when missing, so settings the user changed on an existing channel
     * stay.
     */
    private static void ensureChannel(Context context, String channelId, @StringRes int nameRes, int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(channelId, context.getString(nameRes), importance));
        }
    }

    /**
     * A notification about the event, titled with its name (the app name without an event).
     */
    @NonNull
    public static NotificationCompat.Builder buildNotification(@Nullable Event event, @NonNull Context context) {
        ensureChannel(context, EVENT_CHANNEL_ID, R.string.notification_channel_event, NotificationManager.IMPORTANCE_DEFAULT);
        // Falls back to the app name when there is no event or its name is empty, so an unnamed
        // event doesn't leave the title empty.
        String title = event != null && !TextUtils.isEmpty(event.getName())
                ? event.getName() : context.getString(R.string.app_name);
        return new NotificationCompat.Builder(context, EVENT_CHANNEL_ID)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.beacon_notification)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
    }

    /**
     * Lets a long message show in full when the notification is expanded.
     *
     * @param title the expanded title; the event name when null
     */
    public static void buildBigNotification(@Nullable Event event, @NonNull NotificationCompat.Builder builder,
                                            @Nullable String message, @Nullable String title) {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(message);
        // An explicit title wins; with neither a title nor a named event the expanded view keeps
        // the builder's content title.
        if (!TextUtils.isEmpty(title)) {
            style.setBigContentTitle(title);
        } else if (event != null && !TextUtils.isEmpty(event.getName())) {
            style.setBigContentTitle(event.getName());
        }
        builder.setStyle(style);
    }

    /**
     * Shows (or updates) the map download notification with a progress bar; at 100% the
     * progress bar is dropped and the notification can be swiped away.
     */
    public void showMapNotification(int progress, int max, String text) {
        ensureChannel(context, MAP_CHANNEL_ID, R.string.notification_channel_maps, NotificationManager.IMPORTANCE_LOW);
        // Any progress at or past max counts as finished, e.g. 100 of 100; a max of 0 with
        // progress 0 is finished at once.
        boolean done = progress >= max;
        // While running, the notification is ongoing so it can't be dismissed; once done it closes
        // when tapped. Only the first post alerts, so later progress updates stay silent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MAP_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(text)
                .setOnlyAlertOnce(true)
                .setOngoing(!done)
                .setAutoCancel(done);
        if (done) {
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            // A zero max and zero progress on a determinate bar removes the progress bar.
            builder.setProgress(0, 0, false);
        } else {
            // e.g. max 100 and progress 40 show a bar 40% full.
            builder.setProgress(max, progress, false);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(MAP_NOTIFICATION_TAG, MAP_NOTIFICATION_ID, builder.build());
        }
    }

    public void showMapNotification(int progress, int max, @StringRes int textRes, String formatArg) {
        showMapNotification(progress, max, context.getString(textRes, formatArg));
    }
}
