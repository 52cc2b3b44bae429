/*
 * Connects a PushProvider to event subscriptions. Enabling push registers with the provider or, if
 * it is already registered, just starts listening; the class is its own PushTokenCallback, so new
 * tokens arrive in onTokenReady. Incoming payloads are shown only when push is on and their event
 * is downloaded, and each is recorded as that event's last push first. A refreshed token leads to
 * resubscribing downloaded events.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Date;

@Instrumented
public class PushNotificationManager implements PushTokenCallback {

    private PushProvider pushProvider;
    private EventPushSubscription eventPushSubscription;

    public PushNotificationManager(final PushProvider pushProvider, final EventPushSubscription eventPushSubscription) {
        this.pushProvider = pushProvider;
        this.eventPushSubscription = eventPushSubscription;
    }

    public void enablePushNotifications() {

        if(pushProvider.isRegistered()) {
            pushProvider.startListening();
        } else {
            pushProvider.register(this);
        }
    }

    public void disablePushNotifications() {
        pushProvider.stopListening();
    }

    public void onPushReceived(Bundle pushPayload) {

        // A missing event_oid becomes "", which hasEventSubscription rejects, so such pushes are
        // dropped.
        String eventOid = pushPayload.getString("event_oid", "");

        if(pushProvider.isPushEnabled()
                && eventPushSubscription.hasEventSubscription(eventOid)) {

            // Recorded before display; PushNotificationRecoveryManager compares this message with
            // the server's latest one to spot missed pushes.
            saveLastPush(eventOid, pushPayload.getString("message", ""), new Date());
            AsyncTaskInstrumentation
                    .executeOnExecutor(new ShowPushNotificationAsync(), AsyncTask.THREAD_POOL_EXECUTOR, pushPayload);
        }
    }

    private void saveLastPush(String eventOid, String message, Date pushDate) {
        PreferencesHelper.setLastPushNotification(eventOid, new PushNotification(message, pushDate));
    }

    public void onTokenRefreshed() {

        // If push is enabled, force token renewal
        if(pushProvider.isPushEnabled()) {
            pushProvider.register(new PushTokenCallback() {
                @Override
                public void onTokenReady(String token) {
                    // store the new token and re-subscribe all events with it
                    PreferencesHelper.setPushToken(token);
                    // Unsubscribe uses the old "apid", so it must run before subscribeAll replaces
                    // that value on success. An "apid" that already holds this token is no old one:
                    // its removal would race the subscribe below and could leave the device unsubscribed.
                    if (!token.equalsIgnoreCase(AppSetting.settingValueForName("apid"))) {
                        eventPushSubscription.unsubscribeAll();
                    }
                    eventPushSubscription.subscribeAll();
                }
            });
        }
    }

    @Override
    public void onTokenReady(String token) {
        String storedToken = PreferencesHelper.getPushToken();
        // True unless a non-empty stored token equals the new one. Example: stored "" gives true;
        // stored "t1" with token "t1" gives false.
        boolean differentToken = !(!TextUtils.isEmpty(storedToken) && storedToken.equals(token));

        PreferencesHelper.setPushToken(token);

        // Subscriptions are re-sent only on first load or when the token is new; an unchanged
        // token leaves them as they are.
        if(eventPushSubscription.isFirstOpen() || differentToken) {
            eventPushSubscription.subscribeAll();
        }

        if(pushProvider.isPushEnabled()) {
            pushProvider.startListening();
        }
    }

}
