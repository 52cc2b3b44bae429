/*
 * Offers two ways to put a session on, or take it off, the user's schedule. One passes a
 * SessionSchedulingRequest through a chain of request handlers. The other changes the local
 * schedule directly on a worker thread and tells the user with a toast when the change is refused.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.RequestBuilder;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.bearing.client.util.requesthandler.SessionRuleCheckRequestHandler;
import com.pelnenix.bearing.client.util.requesthandler.SessionSchedulingRequestHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * Entry points for adding a session to, or removing it from, the user's schedule.
 */
public final class SessionRequirements {

    private static final String TAG = SessionRequirements.class.getSimpleName();

    /**
     * Only static methods are offered, so no instances are made.
     */
    private SessionRequirements() {
    }

    /**
     * With session capacity: the session's rules are checked, then the reservation is sent to the
     * server (SessionSchedulingRequestHandler), whose answer updates the schedule.
     */
    public static void handleSessionSchedulingRequest(@Nullable String eventOid, @NonNull Session session, boolean addToSchedule,
                                                      @Nullable TrackedParameterContext actionContext) {
        // The request carries the session and whether it is being added or removed. The handlers
        // are chained in this order, so the rule check comes before the scheduling handler.
        SessionSchedulingRequest request = new SessionSchedulingRequest(session, addToSchedule);
        new RequestBuilder()
                .chainRequest(new SessionRuleCheckRequestHandler())
                .chainRequest(new SessionSchedulingRequestHandler())
                .build()
                .executeRequest(request);
    }

    /**
     * Without session capacity: the session is added to or removed from the local schedule (and
     * synced) right away, off the main thread. A refusal is shown as a toast.
     */
    public static void handleSessionSchedulingRequestLegacy(@Nullable String eventOid, @NonNull final Session session, final boolean addToSchedule,
                                                            @Nullable TrackedParameterContext actionContext) {
        // The handler is created on the calling thread but bound to the main looper. This lets a
        // toast posted later from the worker thread be shown on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int result;
            try {
                // A result of 0 counts as success. Removal goes by the session oid in the
                // "activities" table.
                result = addToSchedule ? MyScheduleHandler.addToSchedule(session)
                        : MyScheduleHandler.removeFromSchedule("activities", session.getOid());
            } catch (Exception e) {
                CCLogger.error(TAG, "handleSessionSchedulingRequestLegacy", "could not change the schedule", e);
                // An exception is treated like a refusal, so the user still sees the toast.
                result = -1;
            }
            // Any nonzero result, such as the -1 from the catch above, shows the add or the remove
            // message, depending on addToSchedule.
            if (result != 0) {
                mainHandler.post(() -> Toast.makeText(ApplicationDelegate.getContext(),
                        addToSchedule ? R.string.schedule_add_session_not_allowed : R.string.schedule_remove_session_not_allowed,
                        Toast.LENGTH_LONG).show());
            }
        }, "SessionScheduling").start();
    }
}
