/*
 * Runs one reservation request off the main thread. It reads the session from the request, finds
 * that session's local schedule item and records event, session, item and operation in a context.
 * It then asks the subclass for the body and URL and hands the URL, context JSON and body to the
 * subclass's dispatch. The context JSON goes out with the request so the answer can be matched to
 * it.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

/**
 * Sends a session reservation request to the server in the background: subclasses give the URL,
 * the body and how the request is sent; the request context names the event, session, schedule
 * item and operation so the answer can be applied later (see SessionReservationCallback).
 */
public abstract class SessionReservationTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = SessionReservationTask.class.getSimpleName();

    /**
     * Kept for the task's lifetime and exposed to subclasses through getRequest.
     */
    private final SessionSchedulingRequest request;

    protected SessionReservationTask(@NonNull SessionSchedulingRequest request) {
        this.request = request;
    }

    @NonNull
    protected SessionSchedulingRequest getRequest() {
        return request;
    }

    /**
     * Called on the background thread. The schedule item is null when the session has no local
     * schedule item.
     */
    protected abstract JSONObject buildSessionRequestJSONBody(Session theSession, ScheduleItem theScheduleItem);

    protected abstract String getRequestUrl(Session session, ScheduleItem item);

    /**
     * Receives the context JSON next to the body so it can travel with the HTTP request.
     */
    protected abstract void dispatch(String url, JSONObject context, JSONObject body);

    @Override
    protected Void doInBackground(Void... voids) {
        Session session = request.getSession();
        // Without a session nothing is sent and no callback runs.
        if (session == null) {
            CCLogger.warn(TAG, "doInBackground: no session to reserve");
            return null;
        }
        // When no item is found, the schedule item oid is left out of the context.
        ScheduleItem scheduleItem = ScheduleItem.findWithRecordOid(session.getOid());
        String operation = request.isIntendingToRegister()
                ? SessionReservationRequestContextWrapper.OPERATION_REGISTER
                : SessionReservationRequestContextWrapper.OPERATION_UNREGISTER;
        // The event oid comes from the currently selected event, not from the request.
        SessionReservationRequestContextWrapper context = SessionReservationRequestContextWrapper.create(
                Event.getSelectedEventOid(), session.getOid(), scheduleItem != null ? scheduleItem.getOid() : null, operation);

        // The hooks always run in this order: body, then URL, then dispatch.
        JSONObject body = buildSessionRequestJSONBody(session, scheduleItem);
        String url = getRequestUrl(session, scheduleItem);
        dispatch(url, context.getJsonObject(), body);
        return null;
    }
}
