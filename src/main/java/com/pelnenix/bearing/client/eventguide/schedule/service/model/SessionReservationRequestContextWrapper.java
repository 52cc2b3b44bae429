/*
 * Reads and writes fixed keys of the context JSON sent with a session reservation request. The
 * wrapper keeps a reference to the given object rather than a copy. Setters therefore change the
 * JSON that getJsonObject returns, and a poll forwards that JSON with its counters. Missing values
 * read as null, as register, or as 0.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed view of the context JSON that travels with a session reservation request (and its polls):
 * which event, session and schedule item it is about, whether it registers or unregisters, and how
 * many retries of each kind were made.
 */
public class SessionReservationRequestContextWrapper {

    private static final String EVENT_OID = "event_oid";
    private static final String SESSION_OID = "session_oid";
    private static final String SCHEDULE_ITEM_OID = "schedule_item_oid";
    private static final String OPERATION = "operation";
    private static final String NTH_ERROR_RETRY = "nth_error_retry";
    /**
     * These are the keys the counters are stored under; both counters start at 0 when absent.
     */
    private static final String NTH_EXTERNAL_DEPENDENCY_RETRY = "nth_external_dependency_retry";

    public static final String OPERATION_REGISTER = "register";
    public static final String OPERATION_UNREGISTER = "unregister";

    private final JSONObject jsonObject;

    public SessionReservationRequestContextWrapper(@Nullable JSONObject jsonObject) {
        // A null object is replaced by an empty one, so every getter works and returns its
        // default.
        this.jsonObject = jsonObject != null ? jsonObject : new JSONObject();
    }

    @NonNull
    public static SessionReservationRequestContextWrapper create(@Nullable String eventOid, @Nullable String sessionOid,
                                                                 @Nullable String scheduleItemOid, @NonNull String operation) {
        SessionReservationRequestContextWrapper wrapper = new SessionReservationRequestContextWrapper(new JSONObject());
        // putOpt skips null values, so absent oids are simply not in the JSON and read back as
        // null.
        wrapper.put(EVENT_OID, eventOid);
        wrapper.put(SESSION_OID, sessionOid);
        wrapper.put(SCHEDULE_ITEM_OID, scheduleItemOid);
        wrapper.put(OPERATION, operation);
        return wrapper;
    }

    private void put(String key, Object value) {
        try {
            // A failed put is ignored, so a setter may leave the old value in place.
            jsonObject.putOpt(key, value);
        } catch (JSONException e) {
            // keys are fixed strings, so this cannot happen
        }
    }

    @NonNull
    public JSONObject getJsonObject() {
        return jsonObject;
    }

    @Nullable
    public String getEventOid() {
        // isNull is true both for a missing key and for JSON null, so neither becomes the text
        // "null".
        return jsonObject.isNull(EVENT_OID) ? null : jsonObject.optString(EVENT_OID);
    }

    @Nullable
    public String getSessionOid() {
        return jsonObject.isNull(SESSION_OID) ? null : jsonObject.optString(SESSION_OID);
    }

    @Nullable
    public String getScheduleItemOid() {
        return jsonObject.isNull(SCHEDULE_ITEM_OID) ? null : jsonObject.optString(SCHEDULE_ITEM_OID);
    }

    /**
     * @return "register" or "unregister"; register when not set
     */
    @NonNull
    public String getOperation() {
        // Any value other than "unregister" counts as a registration in isUnregistration.
        return jsonObject.optString(OPERATION, OPERATION_REGISTER);
    }

    public boolean isUnregistration() {
        return OPERATION_UNREGISTER.equals(getOperation());
    }

    public int getNthErrorRetry() {
        return jsonObject.optInt(NTH_ERROR_RETRY, 0);
    }

    public void setNthErrorRetry(int retry) {
        // Stored in the same JSON, so the count travels with any later request that reuses this
        // context.
        put(NTH_ERROR_RETRY, retry);
    }

    public int getNthExternalDependencyRetry() {
        return jsonObject.optInt(NTH_EXTERNAL_DEPENDENCY_RETRY, 0);
    }

    public void setNthExternalDependencyRetry(int retry) {
        put(NTH_EXTERNAL_DEPENDENCY_RETRY, retry);
    }
}
