/*
 * Runs the schedule check in doInBackground and hands the result to onPostExecute on the main
 * thread. There it either resumes the given handler's chain or shows a toast and fails the
 * request. The request is kept in a field between the two steps.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.AsyncTask;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;

/**
 * Checks off the main thread whether the session's place in My Schedule may change: a full session
 * cannot be added, and a session the user has checked in to cannot be taken off. Allowed requests go
 * on to the handler's next step; refused ones fail with a message.
 */
public class RequestHandlerSchedulingAsyncTask extends AsyncTask<SessionSchedulingRequest, Void, Boolean> {

    private final RequestHandler handler;
    private SessionSchedulingRequest request;

    public RequestHandlerSchedulingAsyncTask(@NonNull RequestHandler handler) {
        this.handler = handler;
    }

    @Override
    protected Boolean doInBackground(SessionSchedulingRequest... requests) {
        // Only the first request is used; with none, onPostExecute returns without calling any
        // request callback.
        request = requests.length > 0 ? requests[0] : null;
        if (request == null || request.getSession() == null) {
            // A request without a session counts as refused, so it fails with the toast.
            return false;
        }
        Session session = request.getSession();
        if (request.isIntendingToRegister()) {
            // Adding is refused only when the session state is exactly "full"; any other state, or
            // null, allows it.
            return !"full".equals(session.getSessionState());
        }
        return !session.userHasCheckedIn();
    }

    @Override
    protected void onPostExecute(Boolean allowed) {
        if (request == null) {
            return;
        }
        if (Boolean.TRUE.equals(allowed)) {
            handler.proceed(request);
        } else {
            Toast.makeText(ApplicationDelegate.getContext(),
                    request.isIntendingToRegister() ? R.string.schedule_add_session_not_allowed : R.string.schedule_remove_session_not_allowed,
                    Toast.LENGTH_LONG).show();
            request.onRequestFailed();
        }
    }
}
