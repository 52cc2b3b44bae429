/*
 * Detects pushes that never arrived and rebuilds push registration. A server notification counts
 * as missed when its message differs from the last push stored for the selected event and it is
 * older than a threshold read from resources. The reset deletes the Firebase instance ID, clears a
 * registration flag, re-enables push and resubscribes downloaded events. The notification is then
 * stored as the last push, so the same one does not trigger another reset.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.content.Context;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.util.CCLogger;
import com.cvent.oss.android.util.ThreadUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class PushNotificationRecoveryManager {

    private static final String TAG = PushNotificationRecoveryManager.class.getSimpleName();

    /**
     * Resets push registration if the latest notification was not received as a push in time.
     *
     * @param notification Latest app notification
     * @return true if a reset was needed and done, false otherwise.
     */
    public boolean checkForMissingPushNotifications(final EventNotification notification) {
        if (!NotificationSyncHelper.isPushEnabled() || notification == null) {
            return false;
        }

        logCheck(notification);

        final Context context = ApplicationDelegate.getContext();
        final int THRESHOLD_IN_MINUTES = context.getResources().getInteger(R.integer.missing_push_notification_threshold_in_minutes);
        boolean hasReceivedPushNotification = pushNotificationReceived(notification);
        // The comparison is strictly greater: with a threshold of 30, a notification 30 minutes
        // old does not trigger a reset, but one 31 minutes old does.
        boolean shouldResetPushRegistration = notification.getElapsedTimeInMinutesSinceCreation() > THRESHOLD_IN_MINUTES;

        if (!hasReceivedPushNotification && shouldResetPushRegistration) {
            resetPushRegistration(context);
            saveLastPushNotification(notification);
            return true;
        }

        return false;
    }

    public void resetPushRegistration(final Context context) {
        if (context == null) {
            CCLogger.error("Error resetting push registration. Null context");
            return;
        }
        // deleteInstanceId blocks on network I/O, so on the main thread it is handed to a
        // background executor and not waited for.
        deleteInstanceIdNotOnMainThread();
        resetRegisteredFlag(context);
        // Saves the enabled setting and registers anew with the provider; the next line then
        // resubscribes every downloaded, opened event with whichever token is stored at that
        // moment.
        NotificationSyncHelper.enablePushNotifications(true);
        NotificationSyncHelper.registerForEventNotifications();
        logRecovery();
    }

    private void resetRegisteredFlag(final Context context){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("registrationComplete", false).apply();
    }

    public void deleteInstanceIdNotOnMainThread() {
        if (ThreadUtil.isOnMainThread()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    deleteInstanceId();

                }
            });
        } else {
            deleteInstanceId();
        }
    }
    private void deleteInstanceId(){
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            CCLogger.error("Error trying to deleteInstanceId");
        }
    }

    private void saveLastPushNotification(final EventNotification notification) {
        String selectedEventOid = Event.getSelectedEventOid();
        PreferencesHelper.setLastPushNotification(selectedEventOid, new PushNotification(notification));
    }

    private boolean pushNotificationReceived(final EventNotification notification) {
        // Both this lookup and saveLastPushNotification key on the selected event, so a push
        // recorded for another event never matches.
        PushNotification pushNotification = PreferencesHelper.getLastPushNotification(Event.getSelectedEventOid());
        if (pushNotification == null || notification == null || notification.getEventMessage() == null) {
            return false;
        }
        // Messages are compared by exact text; matching text counts as received even if it came
        // from a different notification.
        return notification.getEventMessage().equals(pushNotification.getMessage());
    }

    private void logCheck(final EventNotification notification) {
    }
    private void logRecovery() {
        // The new Exception only records the call stack in the log; nothing is thrown.
        CCLogger.warn(TAG, "logRecovery", "Reset push pegistration requested", new Exception(TAG));
    }
}
