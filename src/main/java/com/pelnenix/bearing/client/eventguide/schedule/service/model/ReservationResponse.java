/*
 * Wraps a reservation reply given as JSON in read-only fields. The constructor reads the status,
 * the errors, the two object ids, an optional scheduled item and optional polling data, and the
 * getters only return them. The static builder assembles a JSON reply of the same shape with one
 * error entry and passes it through the same constructor, so built error replies and server
 * replies are read the same way.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service.model;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.model.ScheduleItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used for the response for getting the reservation. It is not deserializable.
 */
public class ReservationResponse {

    private String requestStatus;
    private JSONArray errors;
    private String sessionOid;
    private String scheduleItemOid;
    private ScheduleItem scheduleActivity;
    private ReservationStatusPollingInfo pollInfo;

    public ReservationResponse(@NonNull final JSONObject jsonResponse) {
        // isNull is true both for a missing key and for a JSON null, so either case stores a Java
        // null instead of whatever optString would return.
        requestStatus = jsonResponse.isNull("status") ? null : jsonResponse.optString("status");
        // Stays null when the key is missing or its value is not an array.
        errors = jsonResponse.optJSONArray("errors");
        sessionOid = jsonResponse.isNull("activity_oid") ? null : jsonResponse.optString("activity_oid");
        scheduleItemOid = jsonResponse.isNull("scheduled_activity_oid") ? null : jsonResponse.optString("scheduled_activity_oid");

        final JSONObject scheduledItemJson = jsonResponse.optJSONObject("scheduled_activity");
        if (scheduledItemJson != null) {
            // The nested object is parsed as a ScheduleItem by the shared property deserializer
            // under the "schedule_item" name; without the key the field stays null.
            scheduleActivity = (ScheduleItem) AggregateDeserializer.fromPropertyJSON(ScheduleItem.class, "schedule_item", scheduledItemJson);
        }

        if (jsonResponse.optJSONObject("status_data") != null) {
            // Polling info is built only when status_data holds an object; otherwise getPollInfo
            // returns null.
            pollInfo = new ReservationStatusPollingInfo(jsonResponse.optJSONObject("status_data"));
        }

        if (!jsonResponse.isNull("operation")) {
            jsonResponse.optString("operation");
        }
    }

    public String getRequestStatus() {
        return requestStatus;
    }

    public JSONArray getErrors() {
        return errors;
    }

    public String getSessionOid() {
        return sessionOid;
    }

    public String getScheduleItemOid() {
        return scheduleItemOid;
    }

    public ScheduleItem getScheduleActivity() {
        return scheduleActivity;
    }

    public ReservationStatusPollingInfo getPollInfo() {
        return pollInfo;
    }

    /**
     * Builds an error response carrying a single error code.
     */
    public static ReservationResponse buildErrorReservationResponse(final String operation, @NonNull final String errorStatus, final String activityOid, final String scheduledActivityOid, @NonNull final String errorCode) {
        // The keys match what the constructor reads: errors becomes a one-element array [{"code":
        // errorCode}], and putOpt skips null oids, so the constructor then finds them missing and
        // stores null.
        JSONObject response = new JSONObject();
        try {
            response.put("operation", operation);
            response.put("status", errorStatus);
            JSONObject error = new JSONObject();
            error.put("code", errorCode);
            JSONArray errorArray = new JSONArray();
            errorArray.put(error);
            response.put("errors", errorArray);
            response.putOpt("activity_oid", activityOid);
            response.putOpt("scheduled_activity_oid", scheduledActivityOid);
        } catch (JSONException e) {//should never hit
            // A JSONException makes this method return null rather than throw, so callers must
            // handle a null result.
            response = null;
        }

        if (response != null) {
            return new ReservationResponse(response);
        }

        return null;
    }
}
