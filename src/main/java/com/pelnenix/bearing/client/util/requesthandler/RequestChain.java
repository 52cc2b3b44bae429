/*
 * Links a list of handlers into a chain and serves as a pass-through handler when the list is
 * empty. Its executeRequest just calls proceed, which, with no next handler, reports success.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.util.request.Request;

import java.util.List;

/**
 * Links handlers into a chain (see RequestBuilder). An empty chain is a handler that reports every
 * request as succeeded.
 */
public final class RequestChain extends RequestHandler {

    private RequestChain() {
    }

    /**
     * Restores the next handler, if any, that RequestHandler.writeToParcel wrote.
     */
    private RequestChain(Parcel in) {
        readFromParcel(in);
    }

    /** The first handler, each one linked to the next in list order. */
    @NonNull
    public static RequestHandler link(@NonNull List<RequestHandler> handlers) {
        if (handlers.isEmpty()) {
            return new RequestChain();
        }
        // Sets each handler's next to the one after it, changing the handlers themselves. For [A,
        // B, C], this sets A→B and B→C and returns A; C is not touched.
        for (int i = 0; i < handlers.size() - 1; i++) {
            handlers.get(i).setNextHandler(handlers.get(i + 1));
        }
        return handlers.get(0);
    }

    @Override
    public void executeRequest(Request request) {
        proceed(request);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<RequestChain> CREATOR = new Parcelable.Creator<RequestChain>() {
        @Override
        public RequestChain createFromParcel(Parcel in) {
            return new RequestChain(in);
        }

        @Override
        public RequestChain[] newArray(int size) {
            return new RequestChain[size];
        }
    };
}
