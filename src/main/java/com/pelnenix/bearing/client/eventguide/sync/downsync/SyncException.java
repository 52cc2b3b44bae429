/*
 * A checked exception that down-sync steps throw when a step cannot finish; it can carry the
 * underlying cause.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

/**
 * A down-sync step could not be done (no selected event, server error, unreadable reply).
 */
public class SyncException extends Exception {

    public SyncException(String message) {
        super(message);
    }

    public SyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
