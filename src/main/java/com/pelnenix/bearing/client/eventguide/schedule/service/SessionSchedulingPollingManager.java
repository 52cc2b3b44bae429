/*
 * Resends a session reservation request after a delay. A main-looper Handler holds the wait; when
 * it ends, the request is rebuilt from the stored URL, body and context JSON. The request is sent
 * as DELETE for an unregistration or POST otherwise, with the answer going to
 * SchedulingRequestPollCallback. One shared instance serves all callers.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpRequest;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a session (un)registration request again after a delay, to learn the outcome of a
 * reservation still being processed or to retry a failed one. The answer goes to
 * {@link SchedulingRequestPollCallback}.
 */
public class SessionSchedulingPollingManager {

    private static final String TAG = SessionSchedulingPollingManager.class.getSimpleName();
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static SessionSchedulingPollingManager instance;

    /**
     * Delayed polls are queued on the main thread's looper, so sendPoll runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized so two first callers cannot create two managers.
     */
    public static synchronized SessionSchedulingPollingManager getInstance() {
        if (instance == null) {
            instance = new SessionSchedulingPollingManager();
        }
        return instance;
    }

    /**
     * @param url     where the request goes
     * @param body    the request body; null rebuilds {"activity_oid": session} from the context
     * @param context the request context (SessionReservationRequestContextWrapper)
     * @param delayMs how long to wait first
     */
    public void schedulePoll(@NonNull final String url, @Nullable final JSONObject body, @NonNull final JSONObject context, long delayMs) {
        // A negative delay is raised to 0, so the poll is posted at once instead of being refused.
        handler.postDelayed(() -> sendPoll(url, body, context), Math.max(0, delayMs));
    }

    void sendPoll(@NonNull String url, @Nullable JSONObject body, @NonNull JSONObject context) {
        SessionReservationRequestContextWrapper wrapper = new SessionReservationRequestContextWrapper(context);
        JSONObject requestBody = body;
        // With no body, one is rebuilt with only the session oid. If the context has no session
        // oid, putting null removes the key, so the body stays empty.
        if (requestBody == null) {
            requestBody = new JSONObject();
            try {
                requestBody.put("activity_oid", wrapper.getSessionOid());
            } catch (JSONException e) {
                CCLogger.error(TAG, "sendPoll", "could not build the poll body", e);
            }
        }
        // The HTTP method follows the context's operation, so a poll repeats the same kind of
        // request as the original.
        HttpRequest request = wrapper.isUnregistration()
                ? CompassHttpClient.getInstance().delete(url, requestBody, context)
                : CompassHttpClient.getInstance().post(url, requestBody, context);
        request.dispatch(SchedulingRequestPollCallback.class);
    }
}
