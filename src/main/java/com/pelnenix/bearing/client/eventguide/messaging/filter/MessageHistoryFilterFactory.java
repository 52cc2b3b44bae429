/*
 * Maps an integer filter type to a message history filter for a channel, and maps a filter back to
 * its type. Type 0 or any unrecognized value gives a full-history filter, 1 gives a
 * pending-messages filter, and 2 gives a last-message filter with a count of one. Only the pending
 * filter touches storage: it reads the channel's stored history to find where to resume.
 */
package com.pelnenix.bearing.client.eventguide.messaging.filter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.util.CCLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public abstract class MessageHistoryFilterFactory {
    private static final String TAG = MessageHistoryFilterFactory.class.getSimpleName();

    /**
     * Decrypts the channel's stored history and passes the raw value of its end token to the
     * pending filter, so fetching can resume after the last stored message. It falls back to -1L
     * when nothing was read, when no end token was parsed, or when reading failed with any of the
     * listed exceptions.
     */
    @Nullable
    protected static MessageHistoryFilter buildPendingHistoryFilter(@NonNull MessagingChannel channel) {
        MessageHistory messages = new MessageHistory(channel.getName());
        try {
            if (messages.read()) {
                messages.getStartToken();
                MessageHistory.TimeToken end = messages.getEndToken();
                if (end != null) {
                    return new PendingMessagesHistoryFilter(channel.getName(), end.getValue());
                }
            }
        } catch (FileNotFoundException fnfe) {

            //no file, start at beginning
        } catch (InvalidKeyException | IllegalArgumentException | NoSuchAlgorithmException | NoSuchPaddingException | IOException | InvalidAlgorithmParameterException e) {
            CCLogger.error(TAG, "buildPendingHistoryFilter", "Failed to generate message history filter", e);
        }

        return new PendingMessagesHistoryFilter(channel.getName(), -1L);
    }

    protected static MessageHistoryFilter buildLastMessageHistoryFilter(@NonNull MessagingChannel channel) {
        return new LastMessageHistoryFilter(channel.getName(), 1);
    }

    protected static MessageHistoryFilter buildFullMessageHistoryFilter(@NonNull MessagingChannel channel) {
        return new MessageHistoryFilter.FullMessageHistoryFilter(channel.getName());
    }

    @Nullable
    public static MessageHistoryFilter filterFromType(@Nullable MessagingChannel channel, int type) {
        // A null channel yields null instead of a filter, because every builder needs the channel
        // name.
        if (channel == null) {
            CCLogger.error(TAG, "filterFromType", "Cannot get filter for undefined channel.");
            return null;
        }
        // These codes must stay in step with typeForFilter.
        switch(type) {
            case 1:
                return buildPendingHistoryFilter(channel);
            case 2:
                return buildLastMessageHistoryFilter(channel);
            case 0:
            default:
                return buildFullMessageHistoryFilter(channel);
        }
    }

    /**
     * Inverse of filterFromType. A null filter fails every instanceof test, so it returns -1, as
     * does any other filter class.
     */
    public static int typeForFilter(MessageHistoryFilter filter) {
        if (filter instanceof MessageHistoryFilter.FullMessageHistoryFilter) {
            return 0;
        } else if (filter instanceof PendingMessagesHistoryFilter) {
            return 1;
        } else if (filter instanceof LastMessageHistoryFilter) {
            return 2;
        } else {
            return -1;
        }
    }
}
