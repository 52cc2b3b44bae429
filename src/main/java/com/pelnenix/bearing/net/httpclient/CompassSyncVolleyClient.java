/*
 * Sends blocking Volley requests that carry a fixed set of default headers. The constructor fills
 * the header map once. Each send builds a single-attempt request with those headers, queues it on
 * the shared NetworkQueue and waits on a RequestFuture. It then returns a CompassHttpResult
 * holding either parsed content or a HubError.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.net.response.Result;
import com.pelnenix.net.response.ResultException;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

@Instrumented
public class CompassSyncVolleyClient
{
    /**
     * Package-visible so CompassHttpClient can add its global headers; every request sent by this
     * instance carries the whole map.
     */
    Map<String, String> headers;

    public CompassSyncVolleyClient()
    {
        this.headers = new HashMap<String, String>();
        headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        headers.put("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
        headers.put("Accept", "application/json");
        headers.put("Cache-Control", "no-cache");
        headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
        Locale locale = Locale.getDefault();
        if (locale != null)
        {
            String localeStr = locale.toString();
            if (localeStr != null)
            {
                // The default locale is read only once here and turned into a language tag by
                // swapping underscores, so en_US becomes en-US.
                headers.put("Accept-Language", localeStr.replaceAll("_", "-"));
            }
        }
        headers.put("Accept-Encoding", "gzip");
    }

    CompassHttpResult getWithResult(String url)
    {
        return this.send(com.android.volley.Request.Method.GET, url, null, "application/json");
    }

    CompassHttpResult putWithResult(String url, JSONObject putData)
    {
        return this.send(com.android.volley.Request.Method.PUT, url, putData, "application/json");
    }

    CompassHttpResult postWithResult(String url, JSONObject postData)
    {
        return this.send(com.android.volley.Request.Method.POST, url, postData, "application/json");
    }

    CompassHttpResult deleteWithResult(String url, JSONObject deleteData)
    {
        return this.send(com.android.volley.Request.Method.DELETE, url, deleteData, "application/json");
    }

    protected CompassHttpResult send(int method, String url, JSONObject httpData, String accepts)
    {
        Result result = null;
        HubError hubError = null;
        HttpHeaders responseHeaders = null;
        int responseCode = 200;
        Object content = null;

        RequestFuture<CallbackResponse> future = RequestFuture.newFuture();
        // The future serves as both the success and the error listener, so send can block on one
        // object for either outcome. A null httpData becomes an empty body.
        NetworkQueue.CallbackRequest request = new NetworkQueue.CallbackRequest(
                method,
                url,
                httpData != null ? httpData instanceof JSONObject ? JSONObjectInstrumentation.toString(httpData) : httpData.toString() : "",
                future,
                future);

        // add some headers
        request.addAllHeaders(this.headers);
        request.setShouldCache(false);

        // Setup a retry policy for this request:
        // on timeout, don't retry and just error out.
        int VOLLEY_DEFAULT_TIMEOUT_MS = 8000;
        int VOLLEY_DEFAULT_MAX_RETRIES = 0;
        float VOLLEY_DEFAULT_BACKOFF_MULTIPLIER = 1;
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                VOLLEY_DEFAULT_TIMEOUT_MS,
                VOLLEY_DEFAULT_MAX_RETRIES,
                VOLLEY_DEFAULT_BACKOFF_MULTIPLIER);
        request.setRetryPolicy(retryPolicy);

        // Add the request to the RequestQueue.
        NetworkQueue.getInstance().addToRequestQueue(request);

        try
        {
            // Waiting 1 ms past Volley's own 8000 ms timeout means Volley's TimeoutError normally
            // arrives first through the future. The TimeoutException branch below covers the case
            // where the wait runs out first.
            CallbackResponse callbackResult = future.get((long)(VOLLEY_DEFAULT_TIMEOUT_MS + 1), TimeUnit.MILLISECONDS);  // use the same timeout as Volley
            if (callbackResult == null) throw new ResultException();

            responseHeaders = callbackResult.headers;
            content = callbackResult.result;
            // On success responseCode stays at its starting 200, whatever status the server sent.
            // Content is parsed by Result.fromContent for the accepts type, and a null body leaves
            // result null.
            result = content != null ? Result.fromContent(content.toString(), accepts) : null;
        } catch (TimeoutException e) {
            // no response arrived, reported like Volley's own timeout
            responseCode = 500;
            hubError = new HubError();
            hubError.setStatusCode(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT);
            final Exception errorException = new VolleyError(e);
            hubError.setException(errorException);
            hubError.setHubErrorMessage(errorException.getLocalizedMessage());
        } catch (InterruptedException | ExecutionException | ResultException e) {
            // checks for VolleyError Exceptions
            Throwable cause = e;
            // RequestFuture wraps the VolleyError in an ExecutionException, so the cause chain is
            // walked to the first VolleyError. A null-response ResultException has no such cause
            // and is wrapped instead.
            while (cause.getCause() != null && !(cause instanceof VolleyError))
                cause = cause.getCause();

            final VolleyError error = cause instanceof VolleyError ? (VolleyError) cause : new VolleyError(e);

            // A server error that has a body keeps its own status, so a 404 stays 404. No
            // response, or a response without data, gives 500.
            responseCode = (error.networkResponse == null || error.networkResponse.data == null) ?
        		500 :		// no network, internal exception
        		error.networkResponse.statusCode;   // response error from server

            hubError = new HubError();
            // The order decides the code. A timeout, no connection or an offline device wins over
            // any status, so a 504 while offline is NETWORK_REQUEST_TIMEOUT. Next, 504 maps to
            // GATEWAY_TIMEOUT and 408 to NETWORK_REQUEST_TIMEOUT, and every other case, including
            // a 500 with no response, maps to ERROR_PROCESSING_ITEM.
            if(error.getCause() instanceof TimeoutException || error instanceof TimeoutError 
            		|| error instanceof NoConnectionError || !NetworkAvailabilityCheck.isOnline())
            	hubError.setStatusCode(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT);
            else if(responseCode == 504)
            	hubError.setStatusCode(HubError.HubErrorCode.GATEWAY_TIMEOUT);
            else if(responseCode == 408)
            	hubError.setStatusCode(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT);
            else
            	hubError.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
            hubError.setHubErrorMessage(error.getLocalizedMessage());
            hubError.setException(error);
        }

        // Headers default to an empty HttpHeaders, so the result never carries null headers.
        return new CompassHttpResult(result, responseCode, hubError, responseHeaders != null ? responseHeaders : new HttpHeaders());
    }

}
