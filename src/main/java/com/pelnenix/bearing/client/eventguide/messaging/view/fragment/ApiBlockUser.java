/*
 * Blocks or unblocks, through the messaging API and for the current user, the one recipient held
 * in SendMessageFragment's static list; both directions go through setBlocked.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.fragment;

import androidx.annotation.WorkerThread;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingApiFactory;
import com.pelnenix.bearing.client.model.User;

import java.util.List;

/**
 * Blocks the other person of the open one-to-one conversation (SendMessageFragment's recipient).
 */
final class ApiBlockUser {

    private ApiBlockUser() {
    }

    @WorkerThread
    static boolean apiBlockUsers() {
        return setBlocked(true);
    }

    static boolean setBlocked(boolean block) {
        List<String> recipients = SendMessageFragment.attendeeMessagingIds;
        // Only a one-to-one conversation qualifies: a null list, an empty one or two or more
        // recipients returns false without calling the API.
        if (recipients == null || recipients.size() != 1) {
            return false;
        }
        return MessagingApiFactory.createMessagingAPI().block(User.getInstance().getOid(), recipients.get(0), block);
    }
}
