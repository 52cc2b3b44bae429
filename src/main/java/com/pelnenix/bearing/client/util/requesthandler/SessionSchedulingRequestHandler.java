/*
 * Carries out a session scheduling request in one of two ways, chosen per call by the
 * "session_capacity" feature flag. With the flag on, a registration or unregistration task runs on
 * the AsyncTask thread pool, depending on isIntendingToRegister. With the flag off, the session's
 * schedule is toggled directly through Session.toggleScheduleSingleAsync. The handler can be
 * rebuilt from a Parcel only through CREATOR.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.schedule.service.SessionRegistrationTask;
import com.pelnenix.bearing.client.eventguide.schedule.service.SessionUnregistrationTask;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Handler for {@link SessionSchedulingRequest}s.
 * 
 * @see RequestHandler
 * @see SessionSchedulingRequest
 */
@Instrumented
public class SessionSchedulingRequestHandler extends RequestHandler {

    public SessionSchedulingRequestHandler() {}

    /**
     * Private, so only CREATOR can unparcel an instance; it restores the base state alone, because
     * this class declares no fields.
     */
    private SessionSchedulingRequestHandler(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void executeRequest(Request request) {
        // Other request types and null return silently, and no callback on the request is invoked
        // here, unlike the rule-check handler, which fails the request.
        if (!(request instanceof SessionSchedulingRequest)) {
            return;
        }

        SessionSchedulingRequest sessionSchedulingRequest =
                (SessionSchedulingRequest) request;

        // The flag is checked on every call, so changing it affects the next request handled.
        if (ApplicationSettings.isFeatureEnabled("session_capacity")) {
            if (sessionSchedulingRequest.isIntendingToRegister()) {
                SessionRegistrationTask registrationTask = new SessionRegistrationTask(sessionSchedulingRequest);
                // THREAD_POOL_EXECUTOR lets the task run in parallel instead of queuing behind
                // other AsyncTasks on the default serial executor.
                AsyncTaskInstrumentation.executeOnExecutor(registrationTask, AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                SessionUnregistrationTask unregistrationTask =
                        new SessionUnregistrationTask(sessionSchedulingRequest);
                AsyncTaskInstrumentation.executeOnExecutor(unregistrationTask, AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // toggle scheduling the session directly when the session capacity feature is off
            Session session = sessionSchedulingRequest.getSession();
            // Only the session and the intent flag are passed on, with null as the last argument;
            // the request object itself goes no further on this path.
            Session.toggleScheduleSingleAsync(session,
                                              sessionSchedulingRequest.isIntendingToRegister(), null);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SessionSchedulingRequestHandler> CREATOR = new Parcelable.Creator<SessionSchedulingRequestHandler>() {
        @Override
        public SessionSchedulingRequestHandler createFromParcel(Parcel in) {
            return new SessionSchedulingRequestHandler(in);
        }

        @Override
        public SessionSchedulingRequestHandler[] newArray(int size) {
            return new SessionSchedulingRequestHandler[size];
        }
    };
}
