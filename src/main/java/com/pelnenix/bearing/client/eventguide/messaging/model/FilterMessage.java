package com.pelnenix.bearing.client.eventguide.messaging.model;

/**
 * A history request sent to the messaging service (what 101): the channel and the filter type
 * (0 full history, 1 pending messages, 2 last message; see MessageHistoryFilterFactory).
 */
public class FilterMessage {
    public String channel;
    public int filterType;

    public FilterMessage() {
    }

    public FilterMessage(String channel, int filterType) {
        this.channel = channel;
        this.filterType = filterType;
    }
}
