package com.pelnenix.bearing.client.eventguide.messaging.filter;

import androidx.annotation.NonNull;

import com.pubnub.api.endpoints.History;

/**
 * Which part of a channel's stored history to ask the message network for. A filter sets the
 * channel and the range on a history request; the messaging service runs the request.
 */
public abstract class MessageHistoryFilter {

    /** Most messages one history request returns. */
    public static final int MAX_COUNT = 100;

    private final String channel;

    protected MessageHistoryFilter(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * Puts this filter's channel and range on the request and returns it.
     */
    @NonNull
    public History apply(@NonNull History history) {
        return history.channel(channel).includeTimetoken(true);
    }

    /**
     * The newest messages of the channel, up to {@link #MAX_COUNT}.
     */
    public static class FullMessageHistoryFilter extends MessageHistoryFilter {

        public FullMessageHistoryFilter(String channel) {
            super(channel);
        }

        @NonNull
        @Override
        public History apply(@NonNull History history) {
            return super.apply(history).count(MAX_COUNT);
        }
    }
}
