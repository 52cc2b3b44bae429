package com.pelnenix.bearing.client.eventguide.messaging.filter;

import androidx.annotation.NonNull;

import com.pubnub.api.endpoints.History;

/**
 * The messages newer than the end time token of the locally stored history. A negative token
 * (nothing stored) asks for the newest messages, like a full history.
 */
public class PendingMessagesHistoryFilter extends MessageHistoryFilter {

    private final long endTimetoken;

    public PendingMessagesHistoryFilter(String channel, long endTimetoken) {
        super(channel);
        this.endTimetoken = endTimetoken;
    }

    public long getEndTimetoken() {
        return endTimetoken;
    }

    @NonNull
    @Override
    public History apply(@NonNull History history) {
        History request = super.apply(history).count(MAX_COUNT);
        if (endTimetoken > 0) {
            request = request.end(endTimetoken);
        }
        return request;
    }
}
