/*
 * An immutable value pairing a message with its creation time. It can report the age of the
 * notification in whole minutes against the device clock.
 */
package com.pelnenix.bearing.client.model;

import androidx.annotation.Nullable;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The newest notification of the event as seen by the notification sync: its message and when
 * it was created.
 */
public class EventNotification {

    @Nullable private final String eventMessage;
    @Nullable private final Date createdAt;

    public EventNotification(@Nullable String eventMessage, @Nullable Date createdAt) {
        this.eventMessage = eventMessage;
        this.createdAt = createdAt;
    }

    @Nullable
    public String getEventMessage() {
        return eventMessage;
    }

    @Nullable
    public Date getCreatedAt() {
        return createdAt;
    }

    /** Minutes since the notification was created (0 when unknown). */
    public long getElapsedTimeInMinutesSinceCreation() {
        if (createdAt == null) {
            return 0;
        }
        // Whole minutes, rounded toward zero: 150,000 ms gives 2. A creation time ahead of the
        // device clock gives a negative result, for example -90,000 ms gives -1.
        return TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - createdAt.getTime());
    }
}
