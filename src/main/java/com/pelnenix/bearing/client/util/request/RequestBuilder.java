/*
 * Collects handlers in the order chainRequest is called and links them only in build(), so the
 * first handler added runs first.
 */
package com.pelnenix.bearing.client.util.request;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.util.requesthandler.RequestChain;
import com.pelnenix.bearing.client.util.requesthandler.RequestHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a chain of request handlers: build() returns the first one, and each handler passes the
 * request on to the one chained after it.
 */
public class RequestBuilder {

    private final List<RequestHandler> handlers = new ArrayList<>();

    public RequestBuilder chainRequest(@NonNull RequestHandler handler) {
        handlers.add(handler);
        return this;
    }

    @NonNull
    public RequestHandler build() {
        // With no handlers, the result is a RequestChain that reports success at once.
        return RequestChain.link(handlers);
    }
}
