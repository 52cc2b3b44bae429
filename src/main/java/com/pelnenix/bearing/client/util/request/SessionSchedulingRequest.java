/*
 * Carries one session and whether the user wants it added or removed through a handler chain, and
 * turns the chain's outcome into a schedule broadcast through SessionRegistrationState. Success
 * sends the intended state; failure and cancellation send the opposite, so open screens return to
 * the state the session kept.
 */
package com.pelnenix.bearing.client.util.request;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.model.Session;

/**
 * A request to add a session to My Schedule (register) or to take it off. Its outcome is told to
 * open screens as a schedule change of the session: on success the new state, otherwise the state
 * it keeps.
 */
public class SessionSchedulingRequest extends Request {

    private Session session;
    private boolean intendingToRegister;

    public SessionSchedulingRequest(@NonNull Session session, boolean intendingToRegister) {
        this.session = session;
        this.intendingToRegister = intendingToRegister;
    }

    /**
     * Used by CREATOR; fields are read in the order writeToParcel writes them: the parent's data,
     * then the session, then the flag.
     */
    protected SessionSchedulingRequest(Parcel in) {
        readFromParcel(in);
    }

    public Session getSession() {
        return session;
    }

    public boolean isIntendingToRegister() {
        return intendingToRegister;
    }

    @Override
    public void onRequestSucceeded() {
        if (session != null) {
            SessionRegistrationState.sendAddRemoveBroadcast(intendingToRegister, session.getOid());
        }
    }

    @Override
    public void onRequestFailed() {
        if (session != null) {
            // For example, a failed attempt to register (intendingToRegister true) broadcasts
            // false, so the session is shown as still not on the schedule.
            SessionRegistrationState.sendAddRemoveBroadcast(!intendingToRegister, session.getOid());
        }
    }

    @Override
    public void onRequestCancelled() {
        // A cancel, such as declining the login dialog, is reported exactly like a failure.
        onRequestFailed();
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        session = in.readParcelable(Session.class.getClassLoader());
        // The flag travels as one byte, 1 for true and 0 for false; any non-zero byte reads back
        // as true.
        intendingToRegister = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(session, flags);
        dest.writeByte((byte) (intendingToRegister ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SessionSchedulingRequest> CREATOR = new Parcelable.Creator<SessionSchedulingRequest>() {
        @Override
        public SessionSchedulingRequest createFromParcel(Parcel in) {
            return new SessionSchedulingRequest(in);
        }

        @Override
        public SessionSchedulingRequest[] newArray(int size) {
            return new SessionSchedulingRequest[size];
        }
    };
}
