/*
 * Receives Firebase messaging callbacks and hands each one to a new PushNotificationManager built
 * with an SnsPushProvider and an EventPushSubscription, so the service keeps no state of its own.
 * A new token calls onTokenRefreshed, and a message has its data map turned into a Bundle and
 * passed to onPushReceived.
 */
package com.pelnenix.bearing.client.notifications.push.sns

import android.os.Bundle
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.notifications.push.EventPushSubscription
import com.pelnenix.bearing.client.notifications.push.PushNotificationManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class SnsListenerService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val pushNotificationManager = PushNotificationManager(
            SnsPushProvider(ApplicationDelegate.getContext()),
            EventPushSubscription()
        )
        pushNotificationManager.onTokenRefreshed()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val pushNotificationManager = PushNotificationManager(
            SnsPushProvider(ApplicationDelegate.getContext()),
            EventPushSubscription()
        )
        pushNotificationManager.onPushReceived(getDataBundle(remoteMessage.data))
    }

    /**
     * Only event_oid, message, oid and nx are copied; other data keys are dropped, and an absent
     * key is stored as a null string.
     */
    fun getDataBundle(data: Map<String, String>): Bundle {
        val payload = Bundle()
        payload.putString("event_oid", data["event_oid"])
        payload.putString("message", data["message"])
        payload.putString("oid", data["oid"])
        payload.putString("nx", data["nx"])
        return payload
    }

}
