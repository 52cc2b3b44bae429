/*
 * Reschedules a failed session reservation poll, keeping two retry counters in the request
 * context. One counts tracked dependency failures, whose delays come from the server; the other
 * counts ordinary errors, which follow a fixed local schedule.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulingRequestPollCallback extends SessionReservationCallback
{
    /**
     * One entry, so an ordinary error is retried once after a delay of 8000, and a later error
     * stops polling.
     */
    private static final long[] errorRetryingSchedule = {8000};

    private long[] getDefaultErrorRetrySchedule()
    {
        return errorRetryingSchedule;
    }

    @Override
    public void onBackgroundError(@NonNull HttpRequestDetails request, @NonNull ErrorHttpResult result)
    {
        SessionReservationRequestContextWrapper requestContext = new SessionReservationRequestContextWrapper(request.context());
        HubError hubError = result.error;
        String errorMessage =  (hubError !=null) ? hubError.getHubErrorMessage() : null;
        // A 424 with a hub message is read as a JSON object whose status_poll_schedule array lists
        // the delays. For example, [2000, 5000] retries twice and then stops. Each branch zeroes
        // the other branch's counter.
        if(result.statusCode == 424 && !TextUtils.isEmpty(errorMessage))
        {//Handle tracked failures from hub
            requestContext.setNthErrorRetry(0); //reset
            try {
                int currentRetry = requestContext.getNthExternalDependencyRetry();
                // An unparsable message is swallowed by the catch below, so no further poll is
                // scheduled.
                JSONArray retrySchedule = new JSONObject(errorMessage).optJSONArray("status_poll_schedule");
                if(retrySchedule != null && currentRetry < retrySchedule.length()){//validate
                    requestContext.setNthExternalDependencyRetry(currentRetry + 1);
                    // A non-numeric entry gives a delay of 0; the incremented counter travels in
                    // the context object passed to schedulePoll.
                    SessionSchedulingPollingManager.getInstance().schedulePoll(request.url(), null, requestContext.getJsonObject(), retrySchedule.optInt(currentRetry, 0));
                }
            } catch (JSONException e){}//no op

        }
        else {//perform default retry schedule
            requestContext.setNthExternalDependencyRetry(0); //reset
            int currentRetry = requestContext.getNthErrorRetry();
            if (currentRetry < getDefaultErrorRetrySchedule().length) { //We have subsequent retries.
                requestContext.setNthErrorRetry(currentRetry + 1);
                SessionSchedulingPollingManager.getInstance().schedulePoll(request.url(), null, requestContext.getJsonObject(), getDefaultErrorRetrySchedule()[currentRetry]);
            }
        }
    }
}
