/*
 * Holds a push message and its creation time. Both round-trip as JSON, with "msg" and "create"
 * (epoch milliseconds), through toString and the string constructor, so the last push per event
 * can be kept in preferences and compared later.
 */
package com.pelnenix.bearing.client.notifications.push;

import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class PushNotification {

    private static final String TAG = PushNotification.class.getSimpleName();
    private static String MSG_KEY = "msg";
    private static String CREATE_KEY = "create";

    private String msg;
    private Date created;

    public PushNotification(String message, Date createdDate) {
        msg = message;
        created = createdDate;
    }

    public PushNotification(String jsonString) {
        try {
            // On malformed input or a missing key, the error is only logged and both fields stay
            // null.
            JSONObject json = new JSONObject(jsonString);
            msg = json.getString(MSG_KEY);
            created = new Date(json.getLong(CREATE_KEY));
        } catch (JSONException e) {
            CCLogger.error(TAG, "Error parsing JSON");
        }
    }

    /**
     * Built from a server notification so it can be stored as though it had arrived as a push.
     */
    public PushNotification(EventNotification eventNotification) {
        msg = eventNotification.getEventMessage();
        created = eventNotification.getCreatedAt();
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {

            json.put(MSG_KEY, msg);
            json.put(CREATE_KEY, created.getTime());
        } catch (JSONException e) {
            CCLogger.error(TAG, "Error creating JSON object");
        }

        return JSONObjectInstrumentation.toString(json);
    }

    public String getMessage() {
        return msg;
    }
}
