/*
 * Sends JSON requests and file downloads through the shared NetworkQueue, attaching default
 * headers held in this instance's map. get, post and put all go through doRequest, which builds
 * the request with CallbackRequestFactory, disables caching and sets a fixed timeout with no
 * retries. getFile builds its own byte-array request, allows caching, and signals the start before
 * enqueueing. The header map is shared by every call on the instance, so addHeader and getFile's
 * extra headers stay in effect for all later requests.
 */
package com.pelnenix.bearing.net.httpclient;

import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * This is an implementation of a lightweight, asynchronous, Http client on top of Volley.
 */
public class CompassAsyncVolleyClient {
    /**
     * A mutable map shared by all requests from this instance; changes made through addHeader or
     * getFile persist.
     */
    Map<String, String> headers;

    public CompassAsyncVolleyClient() {
        headers = new HashMap<>();
        headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        headers.put("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
        headers.put("Accept", "application/json");
        headers.put("Cache-Control", "no-cache");
        headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);

        Locale defaultLocale = Locale.getDefault();
        if (null != defaultLocale) {
            // The default locale string has underscores replaced with hyphens, for example "en_US"
            // becomes "en-US".
            String localeString = defaultLocale.toString();
            if (null != localeString) {
                localeString = localeString.replaceAll("_", "-");
                headers.put("Accept-Language", localeString);
            }
        }

        headers.put("Accept-Encoding", "gzip");
    }

    public void addHeader(String key, String value) {
        // Replaces any existing value for the key, including the defaults set in the constructor.
        headers.put(key, value);
    }

    /**
     * Performs a get request on the given url and passes the result to the callback
     */
    public void get(String url, HttpClientResultCallback callback) {
        doRequest(Request.Method.GET, url, callback, null, headers);
    }

    private void doRequest(final int method, String url, final HttpClientResultCallback delegate, JSONObject body, Map<String, String> headers) {
        NetworkQueue.CallbackRequest request = CallbackRequestFactory.createRequest(method, url, delegate, body);
        request.addAllHeaders(headers);
        request.setShouldCache(false);
        // Each request waits 8000 ms with zero retries, so a timeout fails on the first attempt.
        // The backoff multiplier never comes into play without a retry.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(retryPolicy);
        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    public void post(String url, JSONObject body, HttpClientResultCallback delegate) {
        doRequest(Request.Method.POST, url, delegate, body, headers);
    }

    public void put(String url, JSONObject body, HttpClientResultCallback delegate) {
        doRequest(Request.Method.PUT, url, delegate, body, headers);
    }

    /**
     * Downloads the raw bytes at the given url; the response may be cached by Volley.
     */
    public void getFile(final String url, Map<String,String> additionalHeaders, final HttpClientResultCallback<byte[]> callback,
                        @Nullable final DefaultRetryPolicy retryPolicy)
    {

        // The extra headers are merged into the instance map, not just into this request, so they
        // also go out on later get, post and put calls.
        if (null != additionalHeaders) {
            headers.putAll(additionalHeaders);
        }

        Response.Listener<GenericCallbackResponse<byte[]>> responseListener = new Response.Listener<GenericCallbackResponse<byte[]>>() {
            @Override
            public void onResponse(GenericCallbackResponse<byte[]> response) {
                if (response != null) {
                    callback.didFinishRequest(response.statusCode, response.headers, response.result);
                } else {
                    // A null response is reported as a success with status 0 and null headers and
                    // body, not as an error.
                    callback.didFinishRequest(0, null, null);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Unlike the JSON path, the error code here comes from HubError.fromException
                // rather than the status mapping in CallbackRequestFactory.
                final HubError hubError = HubError.fromException(volleyError);
                callback.didFinishWithError(hubError);
            }
        };

        GenericCallbackRequest<byte[]> request = new GenericCallbackRequest<byte[]>(Request.Method.GET, url, responseListener, errorListener) {

            @Override
            protected byte[] convertResponseData(byte[] data) {
                return data;
            }

            @Override
            public Map<String, String> getHeaders() {
                // Returns a new map built from the instance headers at the moment Volley asks for
                // them.
                return new HashMap<>(headers);
            }
        };

        // When no policy is passed, the request keeps Volley's default retry policy.
        if (retryPolicy != null) {
            request.setRetryPolicy(retryPolicy);
        }
        // Caching is enabled here, unlike doRequest, so a repeated download may be served from
        // Volley's cache.
        request.setShouldCache(true);

        // didStartRequest runs on the calling thread before the request is enqueued, so it always
        // comes before any finish or error callback.
        callback.didStartRequest();
        NetworkQueue.getInstance().addToRequestQueue(request);
    }
}
