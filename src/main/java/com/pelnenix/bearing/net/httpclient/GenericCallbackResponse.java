package com.pelnenix.bearing.net.httpclient;

/**
 * A finished request whose body is handed on as the type the caller asked for (raw bytes for file
 * downloads).
 */
public class GenericCallbackResponse<T>
{
    public final int statusCode;
    public final HttpHeaders headers;
    public final T result;

    @SuppressWarnings("unchecked")
    public GenericCallbackResponse(int statusCode, HttpHeaders headers, Object result)
    {
        this.statusCode = statusCode;
        this.headers = headers;
        this.result = (T) result;
    }
}
