package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;

/**
 * The messaging service's answer to a history request (what 105): the history read for one
 * channel, the filter type that was asked for, the channel itself and how many channels the
 * request covers in total (so the inbox knows when it has them all).
 */
public class HistoryMessage {
    public MessageHistory history;
    public int filterType;
    public MessagingChannel messageChannel;
    public int totalChannels;

    public HistoryMessage() {
    }

    public HistoryMessage(MessageHistory history, int filterType, MessagingChannel messageChannel, int totalChannels) {
        this.history = history;
        this.filterType = filterType;
        this.messageChannel = messageChannel;
        this.totalChannels = totalChannels;
    }
}
