/*
 * Applies the outcome of a session registration request to the locally stored schedule and reports
 * it through SessionRegistrationState broadcasts. Success, and a failure coded already_registered,
 * both leave the session saved as added. This happens either by replacing the stored item with the
 * response's schedule activity or by marking the stored item registered. Every failure shows an
 * alert, other failures delete the stored item, and expiry is routed through the failure path as
 * an error_connecting failure.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.eventguide.schedule.SessionReservationAlertHelper;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.ReservationResponse;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionRegistrationCompleteHandler implements SessionReservationCallback.SessionReservationCompleteHandler {

    @Override
    public void handleSuccess(HttpRequestDetails request, ReservationResponse response) {
        ScheduleItem scheduleActivity = response.getScheduleActivity();

        //Delete previous Session Remove attempts
        ScheduleItem scheduleItem = ScheduleItem.findWithRecordOid(response.getSessionOid());

        // When the response carries a schedule activity, the stored item is deleted and the
        // activity is saved in its place. Without one, the stored item itself is marked
        // registered. With neither, nothing is saved, but the broadcast still goes out.
        if (scheduleActivity != null) {
            if (scheduleItem != null) {
                scheduleItem.delete();
            }
            scheduleActivity.saveWithStatus(ScheduleItem.Status.added);
        }
        else if (scheduleItem != null) {
            scheduleItem.setRegistrationStatus(ScheduleItem.RegistrationStatus.registered.name());
            scheduleItem.saveWithStatus(ScheduleItem.Status.added);
        }

        SessionRegistrationState.sendBroadcast("sessionsAdded", response.getSessionOid());
    }

    @Override
    public void handleFailure(HttpRequestDetails request, ReservationResponse response) {
        // Only the first error's code is read; with no errors, or no code, the failure is reported
        // as error_connecting.
        String code = "error_connecting";
        JSONArray errors = response.getErrors();
        if (errors != null) {
            if (errors.length() > 0 && errors.optJSONObject(0) != null) {
                JSONObject errorJO = errors.optJSONObject(0);
                code = errorJO.optString("code", code);
            }
        }

        String broadcastReceiver;

        ScheduleItem scheduleItem = ScheduleItem.findWithRecordOid(response.getSessionOid());
        // The server already holds the registration, so local state is brought in line with a
        // success, though the alert below is still shown.
        if ("already_registered".equals(code)) {
            broadcastReceiver = "sessionsAdded";
            ScheduleItem scheduleActivity = response.getScheduleActivity();

            if (scheduleActivity != null) {
                if (scheduleItem != null) {
                    scheduleItem.delete();
                }
                scheduleActivity.saveWithStatus(ScheduleItem.Status.added);
            }
            else if (scheduleItem != null) {
                scheduleItem.setRegistrationStatus(ScheduleItem.RegistrationStatus.registered.name());
                scheduleItem.saveWithStatus(ScheduleItem.Status.added);
            }
        }
        else {
            broadcastReceiver = "sessionsRemoved";
            if (scheduleItem != null) {
                scheduleItem.delete();
            }

            // If the session was full then we should update it to full so that the list is told it is full
            if ("session_full".equals(code)) {
                // The session is marked full only when its capacity type is limited. Its
                // sessionsFull broadcast goes out before the alert and the sessionsRemoved
                // broadcast.
                Session session = SyncObject.findFirstByOid(Session.class, response.getSessionOid());
                if (session != null && "limited".equals(session.getCapacityType())) {
                    session.setUpdatedBy("C");
                    session.setSessionState("full");
                    session.save();
                    SessionRegistrationState.sendBroadcast("sessionsFull", response.getSessionOid());
                }
            }
        }

        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(request.context());
        SessionReservationAlertHelper.showSessionReservationAlert("register", contextWrapper.getEventOid(), response.getSessionOid(), code);
        SessionRegistrationState.sendBroadcast(broadcastReceiver, response.getSessionOid());
    }

    @Override
    public void handleExpired(HttpRequestDetails request) {
        SessionReservationRequestContextWrapper requestContextWrapper = new SessionReservationRequestContextWrapper(request.context());
        // The synthetic error_connecting response takes the removal path: the stored item is
        // deleted and sessionsRemoved is broadcast.
        handleFailure(request, ReservationResponse.buildErrorReservationResponse("register", "failed", requestContextWrapper.getSessionOid(),
                requestContextWrapper.getScheduleItemOid(), "error_connecting"));
    }
}
