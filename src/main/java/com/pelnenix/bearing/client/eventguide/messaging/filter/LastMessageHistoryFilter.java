package com.pelnenix.bearing.client.eventguide.messaging.filter;

import androidx.annotation.NonNull;

import com.pubnub.api.endpoints.History;

/**
 * Only the newest {@code count} messages of the channel (the inbox shows the last one).
 */
public class LastMessageHistoryFilter extends MessageHistoryFilter {

    private final int count;

    public LastMessageHistoryFilter(String channel, int count) {
        super(channel);
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    @NonNull
    @Override
    public History apply(@NonNull History history) {
        return super.apply(history).count(count);
    }
}
