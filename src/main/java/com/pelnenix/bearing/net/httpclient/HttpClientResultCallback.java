package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * Listener of the callback-style (legacy) HTTP calls.
 */
public interface HttpClientResultCallback<T>
{
    void didStartRequest();

    void didFinishRequest(int statusCode, HttpHeaders headers, T result);

    void didFinishWithError(HubError error);
}
