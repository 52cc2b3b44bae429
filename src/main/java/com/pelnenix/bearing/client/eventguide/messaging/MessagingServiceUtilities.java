package com.pelnenix.bearing.client.eventguide.messaging;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;

import java.util.List;

/**
 * Helpers shared by the messaging screens and service.
 */
public final class MessagingServiceUtilities {

    private MessagingServiceUtilities() {
    }

    /**
     * The name a conversation is shown under: the names of the other people in it (read from the
     * attendee list), or the channel's own "display_name" when the server gave one.
     */
    @WorkerThread
    public static String getChannelDisplayName(@Nullable MessagingChannel channel) {
        if (channel == null) {
            return "";
        }
        String displayName = channel.getData() == null ? null : channel.getData().optString("display_name", null);
        if (displayName != null && !displayName.isEmpty() && !"null".equals(displayName)) {
            return displayName;
        }
        List<String> others = channel.getUserOidsExcept(User.getInstance().getOid());
        String title = others.isEmpty() ? null : NavigationHelper.getMessagingTitle(others);
        return title == null ? "" : title;
    }
}
