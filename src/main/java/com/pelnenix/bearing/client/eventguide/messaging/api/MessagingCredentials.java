package com.pelnenix.bearing.client.eventguide.messaging.api;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Keys for the real-time message network, read from the "results" of the subscriptions reply:
 * {@code publish_key}, {@code subscribe_key}, {@code auth_key} and {@code uuid} (the user's messaging
 * id). Where the network is reached (its origin) comes from the app's host table ("<chat>").
 */
public class MessagingCredentials {

    private final String publishKey;
    private final String subscribeKey;
    private final String authKey;
    private final String uuid;

    public MessagingCredentials(@NonNull JSONObject results) {
        publishKey = optString(results, "publish_key");
        subscribeKey = optString(results, "subscribe_key");
        authKey = optString(results, "auth_key");
        uuid = optString(results, "uuid");
    }

    private static String optString(JSONObject json, String key) {
        if (json.isNull(key)) {
            return null;
        }
        String value = json.optString(key, null);
        return value == null || value.isEmpty() ? null : value;
    }

    public String getPublishKey() {
        return publishKey;
    }

    public String getSubscribeKey() {
        return subscribeKey;
    }

    public String getAuthKey() {
        return authKey;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isValid() {
        return subscribeKey != null && publishKey != null;
    }
}
