package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

/**
 * Provider for the http_retry table of stored requests waiting to be resent, with rows keyed by
 * oid.
 */
public final class HttpRetryContentProvider extends EventBasedContentProvider {

    @Override
    public String getTableName()
    {
        return "http_retry";
    }

    @Override
    public String getOidColumn()
    {
        return "oid";
    }

    /**
     * Build a URI for this content provider.
     *
     * @param eventOid Event
     * @return Builder instance for this content provider
     */
    public static Uri.Builder getUri(@NonNull final String eventOid) {
        // Builds a URI scoped to one event under this provider's authority and the httpRetry path.
        return EventBasedContentProvider.getUri("com.pelnenix.appxPLqhtIhZu.httpretry.provider", eventOid, "httpRetry");
    }

}
