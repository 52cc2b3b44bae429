/*
 * Serves as the base of every chain step and holds the link to the next handler. proceed follows
 * that link, and it is written to and read from the parcel, so parcelling the first handler
 * carries the whole chain. Subclasses decide in executeRequest whether and when to call proceed,
 * possibly later from a callback.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.request.Request;

/**
 * One step of a request chain (built by RequestBuilder). A handler does its part of the request in
 * executeRequest and, when the request may go on, hands it to the next handler with proceed(); the
 * last handler's proceed() reports the request as succeeded. Handlers are Parcelable, the rest of
 * the chain included.
 */
public abstract class RequestHandler implements Parcelable {

    @Nullable
    private RequestHandler nextHandler;

    public abstract void executeRequest(Request request);

    /** Hands the request on to the next handler, or reports it succeeded when this one is the last. */
    protected void proceed(Request request) {
        // A null request is passed on unchanged when there is a next handler; at the end of the
        // chain it is dropped with no callback.
        if (nextHandler != null) {
            nextHandler.executeRequest(request);
        } else if (request != null) {
            request.onRequestSucceeded();
        }
    }

    void setNextHandler(@Nullable RequestHandler nextHandler) {
        this.nextHandler = nextHandler;
    }

    /** Reads what writeToParcel wrote: the rest of the chain. */
    protected void readFromParcel(Parcel in) {
        // Uses this class's loader; subclasses call super first so the chain is read before their
        // own fields, matching writeToParcel.
        nextHandler = in.readParcelable(RequestHandler.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(nextHandler, flags);
    }
}
