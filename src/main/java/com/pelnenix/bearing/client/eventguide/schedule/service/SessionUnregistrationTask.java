/*
 * Gives up a session reservation. The request body holds only the session oid, the URL is the
 * fixed session registration URL, and the request goes out as DELETE with its context JSON.
 * SessionReservationCallback receives the answer.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives up the user's reservation of a session: DELETE on the session registration URL with the
 * session as "activity_oid".
 */
public class SessionUnregistrationTask extends SessionReservationTask {

    private static final String TAG = SessionUnregistrationTask.class.getSimpleName();

    public SessionUnregistrationTask(@NonNull SessionSchedulingRequest data) {
        super(data);
    }

    @Override
    protected JSONObject buildSessionRequestJSONBody(Session theSession, ScheduleItem theScheduleItem) {
        JSONObject object = new JSONObject();
        try {
            // If the JSON put fails, the error is logged and the body is sent without the session
            // oid.
            object.put("activity_oid", theSession.getOid());
        } catch (JSONException e) {
            CCLogger.error(TAG, "buildSessionRequestJSONBody", "Error adding activity oid to request body", e);
        }
        return object;
    }

    @Override
    protected String getRequestUrl(Session session, ScheduleItem item) {
        // The URL is the same for every session; the session is named only in the body.
        return new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SESSION_REGISTRATION_URL).toString();
    }

    @Override
    protected void dispatch(String url, JSONObject context, JSONObject body) {
        // The context JSON goes with the request so SessionReservationCallback can tell this is an
        // unregistration.
        CompassHttpClient.getInstance().delete(url, body, context).dispatch(SessionReservationCallback.class);
    }
}
