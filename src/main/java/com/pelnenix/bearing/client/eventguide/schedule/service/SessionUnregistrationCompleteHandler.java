/*
 * Applies the outcome of an unregistration. On success the session's local schedule item, if any,
 * is deleted and a "sessionsRemoved" broadcast goes out. On failure or expiry the reason is shown
 * in an alert and a "sessionsAdded" broadcast is sent for the session. Expiry is turned into a
 * failure with code "error_connecting".
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.eventguide.schedule.SessionReservationAlertHelper;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.ReservationResponse;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies the outcome of giving up a session reservation: on success the local schedule item is
 * removed; on failure the session stays on the schedule and the reason is shown.
 */
public class SessionUnregistrationCompleteHandler implements SessionReservationCallback.SessionReservationCompleteHandler {

    @Override
    public void handleSuccess(HttpRequestDetails request, ReservationResponse response) {
        ScheduleItem scheduleItem = ScheduleItem.findWithRecordOid(response.getSessionOid());
        if (scheduleItem != null) {
            // The removal is broadcast even when no local item existed, so listeners still
            // refresh.
            scheduleItem.delete();
        }
        SessionRegistrationState.sendBroadcast("sessionsRemoved", response.getSessionOid());
    }

    @Override
    public void handleFailure(HttpRequestDetails request, ReservationResponse response) {
        String code = "error_connecting";
        JSONArray errors = response.getErrors();
        // Only the first error's code is used. An empty error list, or a first entry that is not
        // an object, keeps "error_connecting".
        if (errors != null && errors.length() > 0 && errors.optJSONObject(0) != null) {
            JSONObject error = errors.optJSONObject(0);
            code = error.optString("code", code);
        }
        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(request.context());
        // The event oid comes from the request context, since the response carries none.
        SessionReservationAlertHelper.showSessionReservationAlert("unregister", contextWrapper.getEventOid(), response.getSessionOid(), code);
        // The session was not removed, so listeners are told it is on the schedule again.
        SessionRegistrationState.sendBroadcast("sessionsAdded", response.getSessionOid());
    }

    @Override
    public void handleExpired(HttpRequestDetails request) {
        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(request.context());
        // No answer arrived, so a failed response is made from the context's oids and handled like
        // any other failure.
        handleFailure(request, ReservationResponse.buildErrorReservationResponse("unregister", "failed",
                contextWrapper.getSessionOid(), contextWrapper.getScheduleItemOid(), "error_connecting"));
    }
}
