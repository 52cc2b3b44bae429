/*
 * Hands a session scheduling request to a background rule-check task and can be rebuilt from a
 * Parcel through CREATOR. executeRequest is the only entry point: a matching request goes to
 * RequestHandlerSchedulingAsyncTask, and any other request is logged and failed at once.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Handler for {@link SessionSchedulingRequest}s that checks a session's rules in a background task.
 * 
 * @see RequestHandler
 * @see SessionSchedulingRequest
 */
@Instrumented
public class SessionRuleCheckRequestHandler extends RequestHandler {

    public SessionRuleCheckRequestHandler() {
    }

    /**
     * Restores only the state that RequestHandler.readFromParcel reads, since this subclass
     * declares no fields of its own; CREATOR relies on it.
     */
    public SessionRuleCheckRequestHandler(Parcel in) {
        super.readFromParcel(in);
    }

    @Override
    public void executeRequest(Request request) {
        if (request instanceof SessionSchedulingRequest) {
            SessionSchedulingRequest sessionSchedulingRequest = (SessionSchedulingRequest) request;
            // New Relic's AsyncTaskInstrumentation.execute starts the task with the cast request
            // as its single argument.
            AsyncTaskInstrumentation.execute(new RequestHandlerSchedulingAsyncTask(this), sessionSchedulingRequest);
        } else {
            CCLogger.warn(SessionRuleCheckRequestHandler.class, "executeRequest",
                    "expecting to have a session scheduling request to proceed");
            // A null request also lands in this branch because instanceof is false for null, so
            // the guard is needed before calling onRequestFailed.
            if (request != null) {
                request.onRequestFailed();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SessionRuleCheckRequestHandler> CREATOR = new Parcelable.Creator<SessionRuleCheckRequestHandler>() {
        @Override
        public SessionRuleCheckRequestHandler createFromParcel(Parcel in) {
            return new SessionRuleCheckRequestHandler(in);
        }

        @Override
        public SessionRuleCheckRequestHandler[] newArray(int size) {
            return new SessionRuleCheckRequestHandler[size];
        }
    };
}
