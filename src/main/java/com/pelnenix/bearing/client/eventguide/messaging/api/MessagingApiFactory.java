package com.pelnenix.bearing.client.eventguide.messaging.api;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.eventguide.messaging.MessagingRestClient;

/**
 * Hands out the MessagingAPI implementation; callers do not know which network is behind it.
 */
public final class MessagingApiFactory {

    private MessagingApiFactory() {
    }

    @NonNull
    public static MessagingAPI createMessagingAPI() {
        return new MessagingRestClient();
    }
}
