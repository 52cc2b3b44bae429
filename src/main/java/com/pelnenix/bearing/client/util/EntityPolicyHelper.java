/*
 * Looks up the session by oid and maps its state to one of the result codes; both checks are meant
 * for a worker thread.
 */
package com.pelnenix.bearing.client.util;

import androidx.annotation.WorkerThread;

import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * The rules for changing a session's place in My Schedule. Each check returns 0 when allowed,
 * otherwise the reason code.
 */
public class EntityPolicyHelper {
    public static final int ALLOWED = 0;
    public static final int SESSION_NOT_FOUND = 1;
    public static final int SESSION_FULL = 2;
    public static final int SESSION_CHECKED_IN = 3;

    /** A session can be added unless it is unknown or full. */
    @WorkerThread
    public int isAddingSessionAllowed(String sessionOid) {
        Session session = SyncObject.findFirstByOid(Session.class, sessionOid);
        if (session == null) {
            return SESSION_NOT_FOUND;
        }
        // Putting the literal first avoids a null check when the session has no state.
        if ("full".equals(session.getSessionState())) {
            return SESSION_FULL;
        }
        return ALLOWED;
    }

    /** A session can be taken off unless the user has checked in to it. */
    @WorkerThread
    public int isRemovingFromScheduleAllowed(String sessionOid) {
        Session session = SyncObject.findFirstByOid(Session.class, sessionOid);
        // Unlike the add check, an unknown session is no obstacle here and gives ALLOWED.
        if (session != null && session.userHasCheckedIn()) {
            return SESSION_CHECKED_IN;
        }
        return ALLOWED;
    }
}
