package com.pelnenix.bearing.net.httpclient;

/**
 * Outcome of an HTTP call: the status code and, for subclasses that need it, raw content.
 */
public class HttpResult
{
    public final int statusCode;
    public final Object content;

    public HttpResult(int statusCode, Object content)
    {
        this.statusCode = statusCode;
        this.content = content;
    }
}
