package com.pelnenix.bearing.client.notifications.push;

/**
 * Receives the push (FCM) device token once the push provider has it.
 */
public interface PushTokenCallback {

    void onTokenReady(String token);
}
