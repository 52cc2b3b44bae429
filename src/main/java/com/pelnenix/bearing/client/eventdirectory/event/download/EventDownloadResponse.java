/*
 * An immutable response about one event, made through its Builder. It holds an inner Message whose
 * what field is a stage, status or failure level, plus the event oid and whether the user started
 * the action.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.os.Message;

/**
 * Response for Event Download Activity and Services
 */

public class EventDownloadResponse {

    /**
     * Inner message: what is the stage, status or failure level; for completion, obj is the list
     * of completed activities.
     */
    private Message message;
    private boolean isUserInitiated;
    private String eventOid;

    private EventDownloadResponse (Builder builder) {
        this.message = builder.message;
        this.isUserInitiated = builder.isUserInitiated;
        this.eventOid = builder.eventOid;
    }

    /** The event the response is about. */
    public String getEventOid() {
        return eventOid;
    }

    public Message getMessage() {
        return message;
    }

    public boolean isUserInitiated() {
        return isUserInitiated;
    }

    /**
     * Fields left unset keep Java defaults, so progress responses, which never set
     * isUserInitiated, report false.
     */
    public static class Builder {
        private String eventOid;
        private Message message;
        private boolean isUserInitiated;

        public EventDownloadResponse build() {
            return new EventDownloadResponse(this);
        }

        public Builder eventOid(String eventOid) {
            this.eventOid = eventOid;
            return this;
        }

        public Builder isUserInitiated(boolean isUserInitiated) {
            this.isUserInitiated = isUserInitiated;
            return this;
        }

        public Builder message(Message message) {
            this.message = message;
            return this;
        }
    }

}
