package com.pelnenix.bearing.client.eventguide.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Number of received messages not yet seen, per conversation channel. The messaging service counts
 * a message up when it arrives for a conversation that is not open and resets a channel when its
 * conversation is opened; badges show the sum.
 */
public final class PendingNotificationsCount {

    private static final Map<String, Integer> counts = new HashMap<>();

    private PendingNotificationsCount() {
    }

    public static synchronized void increment(String channel) {
        if (channel == null) {
            return;
        }
        Integer count = counts.get(channel);
        counts.put(channel, count == null ? 1 : count + 1);
    }

    /**
     * Sets a channel's count (zero removes it), e.g. to the messages that came while the app was not
     * listening.
     */
    public static synchronized void set(String channel, int count) {
        if (channel == null) {
            return;
        }
        if (count > 0) {
            counts.put(channel, count);
        } else {
            counts.remove(channel);
        }
    }

    public static synchronized void reset(String channel) {
        if (channel != null) {
            counts.remove(channel);
        }
    }

    public static synchronized int getCount(String channel) {
        Integer count = channel == null ? null : counts.get(channel);
        return count == null ? 0 : count;
    }

    /**
     * Total of pending messages over every channel.
     */
    public static synchronized int aggregate() {
        int total = 0;
        for (Integer count : counts.values()) {
            total += count;
        }
        return total;
    }

    public static synchronized void clear() {
        counts.clear();
    }
}
