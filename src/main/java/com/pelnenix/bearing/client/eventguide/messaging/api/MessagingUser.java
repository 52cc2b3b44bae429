/*
 * Holds a messaging user's oid and status parsed from a JSON object, mapping the status text onto
 * a fixed enum.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import androidx.annotation.NonNull;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingUser {
    private static final String TAG = "MessagingUser";

    private String oid;
    private Status status;

    public MessagingUser(@NonNull JSONObject result) {
        buildUserFromResult(result);
    }

    private void buildUserFromResult(@NonNull JSONObject result) {
        try {
            // The oid is read first: if it is missing, the exception skips the status as well, so
            // status stays null rather than UNKNOWN; if only the status is missing, the oid is
            // kept and status stays null.
            setOid(result.getString("oid"));
            setStatus(result.getString("status"));
        } catch (JSONException e) {
            CCLogger.log(TAG, "buildUserFromResult", "Unable to build user from result = " + result);
        }
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = Status.fromValue(status);
    }

    public enum Status {
        BLOCKING("blocking"),
        DISABLED("disabled"),
        ENABLED("enabled"),
        UNKNOWN("unknown");

        String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Matching is exact and case-sensitive against the lower-case values; null and any other
         * text give UNKNOWN, so both "Enabled" and "unknown" map to UNKNOWN.
         */
        public static Status fromValue(String value) {
            if(value == null) {
                return UNKNOWN;
            }

            if(value.equals(ENABLED.getValue())) {
                return ENABLED;
            }

            if(value.equals(BLOCKING.getValue())) {
                return BLOCKING;
            }

            if(value.equals(DISABLED.getValue())) {
                return DISABLED;
            }

            return UNKNOWN;
        }
    }
}
