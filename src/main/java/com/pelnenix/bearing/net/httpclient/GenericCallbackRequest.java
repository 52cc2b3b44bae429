/*
 * Volley runs parseNetworkResponse on its network thread, where the subclass converts the raw body
 * and the value is wrapped with the status and headers. Volley then calls deliverResponse on its
 * delivery thread to hand the wrapper to the listener. Failures never pass through here; they go
 * to the error listener given to the constructor.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Volley request whose listener receives the status, headers and the body as converted by the
 * subclass's convertResponseData.
 */
public abstract class GenericCallbackRequest<T> extends Request<GenericCallbackResponse<T>>
{
    protected Response.Listener<GenericCallbackResponse<T>> listener;

    public GenericCallbackRequest(int method, String url, Response.Listener<GenericCallbackResponse<T>> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<GenericCallbackResponse<T>> parseNetworkResponse(NetworkResponse networkResponse)
    {
        HttpHeaders headers = new HttpHeaders();
        headers.setAll(networkResponse.headers);
        int statusCode = networkResponse.statusCode;
        byte[] content = networkResponse.data;
        // The response holds the subclass's converted value.
        T converted = convertResponseData(content);
        GenericCallbackResponse<T> result = new GenericCallbackResponse<T>(statusCode, headers, converted);
        // Cache headers are parsed so Volley can store the result when caching is enabled for the
        // request.
        return Response.success(result, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    @Override
    protected void deliverResponse(GenericCallbackResponse<T> result)
    {
        this.listener.onResponse(result);
    }

    /**
     * Runs on Volley's network thread for each successful response.
     */
    abstract T convertResponseData(byte[] content);
}
