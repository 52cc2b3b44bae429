/*
 * Turns the server's answer to a session registration or unregistration into success, failure or
 * expiry on a complete handler. The request context JSON names the session, schedule item and
 * operation. It fills gaps in the answer, picks the register or unregister handler and counts
 * status polls. A pending answer sends the request again through SessionSchedulingPollingManager,
 * with the context carried along, until the answer's poll schedule runs out.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.eventguide.schedule.service.model.ReservationResponse;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.ReservationStatusPollingInfo;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.AsyncDispatchCallback;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the answer to a session (un)registration request. A "succeeded" or "failed" status goes
 * to the registration or unregistration complete handler (chosen by the request context); a
 * status still being processed is polled again after the delays of its "status_data"; a failed
 * request counts as a failure with the hub's error code ("error_connecting" without one).
 */
public class SessionReservationCallback extends AsyncDispatchCallback {

    private static final String TAG = SessionReservationCallback.class.getSimpleName();

    /**
     * Applies the outcome of a reservation request locally.
     */
    public interface SessionReservationCompleteHandler {
        void handleSuccess(HttpRequestDetails request, ReservationResponse response);

        void handleFailure(HttpRequestDetails request, ReservationResponse response);

        /** The request never got a final answer. */
        void handleExpired(HttpRequestDetails request);
    }

    public SessionReservationCallback() {
    }

    @NonNull
    protected SessionReservationCompleteHandler getCompleteHandler(@NonNull SessionReservationRequestContextWrapper context) {
        // Subclasses may override this to supply other handlers. The default follows the context's
        // operation, which counts as register when it is not set.
        return context.isUnregistration() ? new SessionUnregistrationCompleteHandler() : new SessionRegistrationCompleteHandler();
    }

    @Override
    public void onBackgroundComplete(@NonNull HttpRequestDetails request, @NonNull JsonHttpResult result) {
        // The wrapper treats a null request context as an empty one, so the getters below return
        // null instead of failing.
        SessionReservationRequestContextWrapper context = new SessionReservationRequestContextWrapper(request.context());
        SessionReservationCompleteHandler handler = getCompleteHandler(context);
        // A missing body counts as an empty object. Its status is then null, which ends in the
        // failure branch.
        JSONObject json = result.json != null ? result.json : new JSONObject();
        try {
            // The session and schedule item come from the request when the answer leaves them out.
            if (json.isNull("activity_oid") && context.getSessionOid() != null) {
                json.put("activity_oid", context.getSessionOid());
            }
            if (json.isNull("scheduled_activity_oid") && context.getScheduleItemOid() != null) {
                json.put("scheduled_activity_oid", context.getScheduleItemOid());
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "onBackgroundComplete", "could not complete the response", e);
        }
        // The response is built after the oids are filled in, so handlers can read the session oid
        // even when the server left it out.
        ReservationResponse response = new ReservationResponse(json);
        String status = response.getRequestStatus();

        // Any of the success spellings, in any case, counts as success. A null status matches
        // neither this check nor the pending check.
        if (isSuccess(status)) {
            handler.handleSuccess(request, response);
        } else if (isPending(status)) {
            ReservationStatusPollingInfo pollInfo = response.getPollInfo();
            // Say status_poll_schedule is [1000, 3000]. The first pending answer reads retry 0 and
            // waits 1000 ms. The second reads 1 and waits 3000 ms. The third reads 2, gets -1 and
            // expires.
            int nthPoll = context.getNthExternalDependencyRetry();
            long delay = pollInfo != null ? pollInfo.getDelayForPoll(nthPoll) : -1;
            if (delay >= 0) {
                // The count is raised in the context JSON before that JSON is handed to the poll,
                // so the poll carries the next number.
                context.setNthExternalDependencyRetry(nthPoll + 1);
                String url = pollInfo.getStatusUrl();
                // A missing status URL falls back to the original request URL. The original body
                // is sent again.
                SessionSchedulingPollingManager.getInstance().schedulePoll(TextUtils.isEmpty(url) ? request.url() : url,
                        request.body(), context.getJsonObject(), delay);
            } else {
                // Expiry happens both when the answer has no poll info and when its schedule is
                // used up.
                handler.handleExpired(request);
            }
        } else {
            // Every other status, including null or unknown values, is a failure.
            handler.handleFailure(request, response);
        }
    }

    @Override
    public void onBackgroundError(@NonNull HttpRequestDetails request, @NonNull ErrorHttpResult result) {
        SessionReservationRequestContextWrapper context = new SessionReservationRequestContextWrapper(request.context());
        String operation = context.getOperation();
        // A transport or HTTP error has no reservation body, so a failed response is built from
        // the context and the hub's error code.
        ReservationResponse response = ReservationResponse.buildErrorReservationResponse(operation, "failed",
                context.getSessionOid(), context.getScheduleItemOid(), errorCode(result.error));
        // The handler is called only when a response could be built.
        if (response != null) {
            getCompleteHandler(context).handleFailure(request, response);
        }
    }

    /**
     * @return the first error code of the hub's JSON error message, or "error_connecting"
     */
    @NonNull
    static String errorCode(@Nullable HubError error) {
        // {"errors":[{"code":"full"}]} gives "full". {"code":"closed"} gives "closed". A message
        // that is not JSON, or that carries no code, gives "error_connecting".
        String message = error != null ? error.getHubErrorMessage() : null;
        if (!TextUtils.isEmpty(message)) {
            try {
                JSONObject json = new JSONObject(message);
                JSONArray errors = json.optJSONArray("errors");
                JSONObject first = errors != null ? errors.optJSONObject(0) : null;
                if (first != null && !TextUtils.isEmpty(first.optString("code"))) {
                    return first.optString("code");
                }
                // The top-level code is used only when the first entry of errors has no code.
                if (!TextUtils.isEmpty(json.optString("code"))) {
                    return json.optString("code");
                }
            } catch (JSONException e) {
                // not JSON: no code
            }
        }
        return "error_connecting";
    }

    private static boolean isSuccess(@Nullable String status) {
        return "succeeded".equalsIgnoreCase(status) || "success".equalsIgnoreCase(status) || "completed".equalsIgnoreCase(status);
    }

    private static boolean isPending(@Nullable String status) {
        return "pending".equalsIgnoreCase(status) || "processing".equalsIgnoreCase(status) || "in_progress".equalsIgnoreCase(status);
    }
}
