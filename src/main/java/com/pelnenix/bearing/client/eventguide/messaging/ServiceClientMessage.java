package com.pelnenix.bearing.client.eventguide.messaging;

/**
 * Keys of the data Bundle the messaging service attaches to its replies to bound clients.
 */
public final class ServiceClientMessage {

    /** Name of the channel the service was working on when a history request failed (String). */
    public static final String DATA_CURRENT_CURSOR_NAME = "com.pelnenix.messaging.currentCursorName";

    /** Histories already read when a history request failed (ParcelableArrayList of MessageHistory). */
    public static final String DATA_HISTORIES = "com.pelnenix.messaging.histories";

    private ServiceClientMessage() {
    }
}
