/*
 * Runs as one down-sync task. sync refuses to start once the shared flag is set. It fetches only
 * when an event is selected, and in every case it answers the caller with a done message carrying
 * the status. fetchNotifications asks only for rows published since the stored date, saves them,
 * notifies observers of the notifications URI and passes the newest row on. The stored date moves
 * forward only after a good answer, so a failed run repeats the same since window next time.
 */
package com.pelnenix.bearing.client.notifications;

import android.content.ContentResolver;
import android.os.Messenger;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.model.StreamingJsonDeserializer;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.notifications.push.PushNotificationRecoveryManager;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Down-sync task (action 7) for the selected event's notifications (the in-app list of announcements).
 * <p>
 * GET {@code V3_NOTIFICATIONS[?since=<notificationLastSyncDate>]} answers
 * {@code {"notifications":[{"oid","message","nx_url","published_at"}]}}; new rows are saved as
 * UNREAD into the "notifications" table, the notifications URI is notified, the sync date is kept
 * in the event setting "notificationLastSyncDate", and the newest notification is checked against
 * the last push received (missed-push recovery).
 */
public class NotificationSync implements ISyncTask {

    private static final String TAG = NotificationSync.class.getSimpleName();
    /**
     * Holds the start time of the last good fetch; it is read to build since and written only
     * after success.
     */
    static final String SETTING_LAST_SYNC = "notificationLastSyncDate";

    /**
     * Shared with whoever created the task. interrupt sets it, and a set flag stops sync before it
     * starts; it does not stop a fetch that is already running.
     */
    private final AtomicBoolean interrupt;

    public NotificationSync(AtomicBoolean interrupt) {
        this.interrupt = interrupt;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        if (interrupt.get()) {
            // the caller sends the done message for an interrupted task
            throw new InterruptedException("notification sync interrupted");
        }
        // Stays OK when no event is selected, so an empty selection counts as a good run; the
        // finally sends the status even if fetching throws.
        int status = SyncTaskHelper.STATUS_OK;
        try {
            if (!Event.isSelectedEventEmpty()) {
                status = fetchNotifications();
            }
        } finally {
            SyncTaskHelper.sendDoneMessage(this, replyTo, status);
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    private int fetchNotifications() {
        // Taken before the request, so anything published while the request and save run still
        // falls inside the next since window instead of being skipped.
        Date syncStart = new Date();
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTIFICATIONS);
        // Null on the first run for the event, which leaves out since and asks for all
        // notifications.
        Date lastSync = AbstractSyncHelper.getSyncEventSettingDate(SETTING_LAST_SYNC);
        if (lastSync != null) {
            builder.appendQueryParameter("since", SyncDateHelper.formatForDB(lastSync, DateFormatterConstants.UTC_TZ));
        }
        HttpResult result = CompassHttpClient.getInstance().get(builder.toString(), null, null).waitForResponse();
        // A non-JSON result, or one without a body, fails the task and leaves the stored date
        // unchanged.
        if (!(result instanceof JsonHttpResult) || ((JsonHttpResult) result).json == null) {
            return SyncTaskHelper.STATUS_FAILED;
        }
        // A missing or empty array is not an error: nothing is saved, but the stored date still
        // moves forward.
        JSONArray notifications = ((JsonHttpResult) result).json.optJSONArray("notifications");
        if (notifications != null && notifications.length() > 0) {
            try {
                JSONObject newest = null;
                for (int i = 0; i < notifications.length(); i++) {
                    JSONObject row = notifications.getJSONObject(i);
                    // A state sent by the server is kept; only rows without one are saved as
                    // UNREAD.
                    if (!row.has("notification_state")) {
                        row.put("notification_state", "UNREAD");
                    }
                    // Plain string comparison, which follows time order only when every
                    // published_at has the same fixed-width format. A missing value reads as an
                    // empty string and never beats a present one. On equal strings the earlier row
                    // is kept.
                    if (newest == null || row.optString("published_at").compareTo(newest.optString("published_at")) > 0) {
                        newest = row;
                    }
                }
                // The whole array, with the states added above, is saved in one call; a failure
                // here skips the change notice and the push check and fails the task.
                new StreamingJsonDeserializer("notifications").deserializeAndSaveObjects(notifications.toString());
                notifyNotificationsChanged();
                // Errors inside the recovery check are caught there, so they never turn a saved
                // sync into a failure.
                checkForMissedPush(newest);
            } catch (JSONException | SyncException | DatabaseException e) {
                CCLogger.error(TAG, "fetchNotifications", "could not save notifications", e);
                return SyncTaskHelper.STATUS_FAILED;
            }
        }
        AbstractSyncHelper.persistSyncEventSetting(SETTING_LAST_SYNC, syncStart);
        return SyncTaskHelper.STATUS_OK;
    }

    private void checkForMissedPush(JSONObject newest) {
        if (newest == null) {
            return;
        }
        String publishedAt = newest.optString("published_at", null);
        // An empty value, or a string getDate cannot parse into a date, ends the check without
        // calling recovery.
        Date published = TextUtils.isEmpty(publishedAt) ? null : SyncDateHelper.getDate(publishedAt, DateFormatterConstants.UTC_TZ);
        if (published == null) {
            return;
        }
        try {
            // Only the newest row's message and time are passed, however many rows arrived.
            new PushNotificationRecoveryManager().checkForMissingPushNotifications(
                    new EventNotification(newest.optString("message", null), published));
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "checkForMissedPush", "push recovery check failed", e);
        }
    }

    private static void notifyNotificationsChanged() {
        Event event = Event.getSelectedEvent();
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        // If either is missing, no observer is told, though the rows are already saved.
        if (event != null && resolver != null) {
            resolver.notifyChange(EventContentProvider.buildEntityUri(event, "notifications").build(), null);
        }
    }
}
