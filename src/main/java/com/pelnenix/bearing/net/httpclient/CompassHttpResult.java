package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;

/**
 * Result of a synchronous (legacy) call: the parsed content, the status code, the error if the
 * call failed (null on success) and the response headers.
 */
public class CompassHttpResult
{
    private final Result result;
    private final int statusCode;
    private final HubError error;
    private final HttpHeaders headers;

    public CompassHttpResult(Result result, int statusCode, HubError error, HttpHeaders headers)
    {
        this.result = result;
        this.statusCode = statusCode;
        this.error = error;
        this.headers = headers;
    }

    public Result getResult()
    {
        return result;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public HubError getError()
    {
        return error;
    }

    public HttpHeaders getHeaders()
    {
        return headers;
    }
}
