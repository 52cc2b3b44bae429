/*
 * Builds the schedule-change intent and sends it through LocalBroadcastManager, so only receivers
 * in this process that are registered for the action hear it.
 */
package com.pelnenix.bearing.client;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Tells open screens that a session's place in My Schedule changed, through the local broadcast
 * "com.pelnenix.schedule.scheduleItemsChanged" with the extras "changeType" (sessionsAdded,
 * sessionsRemoved, sessionsFull, sessionsPending) and "changedOid" (the session's oid).
 */
public final class SessionRegistrationState {
    public static final String ACTION_SCHEDULE_ITEMS_CHANGED = "com.pelnenix.schedule.scheduleItemsChanged";

    private SessionRegistrationState() {
    }

    public static void sendAddRemoveBroadcast(boolean added, String sessionOid) {
        // true sends sessionsAdded and false sends sessionsRemoved; the other change types go
        // through sendBroadcast directly.
        sendBroadcast(added ? "sessionsAdded" : "sessionsRemoved", sessionOid);
    }

    public static void sendBroadcast(String changeType, String sessionOid) {
        Intent intent = new Intent(ACTION_SCHEDULE_ITEMS_CHANGED);
        intent.putExtra("changeType", changeType);
        intent.putExtra("changedOid", sessionOid);
        // The application context lets callers without an activity send the broadcast.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }
}
