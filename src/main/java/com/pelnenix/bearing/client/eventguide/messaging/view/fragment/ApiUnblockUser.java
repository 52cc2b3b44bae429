/*
 * Unblocks by passing false to ApiBlockUser.setBlocked, so it shares that method's one-recipient
 * check and boolean result.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.fragment;

import androidx.annotation.WorkerThread;

/**
 * Unblocks the other person of the open one-to-one conversation.
 */
final class ApiUnblockUser {

    private ApiUnblockUser() {
    }

    @WorkerThread
    static boolean apiUnblockUsers() {
        return ApiBlockUser.setBlocked(false);
    }
}
