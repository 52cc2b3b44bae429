/*
 * Builds HTTP requests that run on the shared Volley queue from NetworkQueue and return HttpResult
 * objects. The factory only wraps the call's method, URL, headers and body. Nothing is sent until
 * waitForResponse or dispatch calls addRequest, which builds a VolleyRequest with the standard
 * headers plus the caller's headers, an optional immediate priority, caching off and a single
 * 8-second attempt. On success, parseNetworkResponse turns the body into a JsonHttpResult. On
 * failure, processVolleyError maps the VolleyError to an ErrorHttpResult carrying a HubError code.
 * waitForResponse blocks on a RequestFuture, while dispatch hands the result to the callback class
 * through handleSuccess or handleError.
 */
package com.pelnenix.bearing.net.httpclient;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class VolleyHttpRequestFactory extends CompassHttpRequestFactory {

    @NonNull
    @Override
    public HttpRequest factory(int method,
                               @NonNull String url,
                               @Nullable Map<String, String> headers,
                               @Nullable JSONObject body,
                               @Nullable JSONObject payload) {

        // Only wraps the arguments; no network traffic happens until waitForResponse or dispatch
        // is called on the returned request.
        return new VolleyHttpRequest(method, url, headers, body, payload);
    }

    /**
     * Specialization of the Volley JsonRequest to return an HttpResult object.
     */
    private static class VolleyRequest extends JsonRequest<HttpResult> {

        /**
         * Filled in the constructor, where the field is still null, so insertStandardHeaders
         * builds a fresh map holding User-Agent, the release header, Access-Token and Udid (when
         * the device id is known).
         */
        private Map<String, String> headers;
        /**
         * Left null unless setPriority is called, in which case getPriority falls back to Volley's
         * default priority.
         */
        private Priority priority;

        /**
         * Default constructor.
         *
         * @param method        HTTP method to be used
         * @param url           URL to fetch the JSON at
         * @param jsonRequest   An object to be used as the entire request body, or null
         * @param listener      Listener to receive the HttpResult response
         * @param errorListener Error listener, or null to ignore errors
         */
        public VolleyRequest(int method,
                             String url,
                             String jsonRequest,
                             Response.Listener<HttpResult> listener,
                             Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);

            headers = NetworkQueue.insertStandardHeaders(headers);
        }


        /**
         * putAll runs after the standard headers are set, so a caller header with the same key,
         * such as Access-Token, replaces the standard value.
         */
        public void addHeaders(Map<String, String> addHeaders) {
            if (headers == null) {
                headers = new HashMap<>(addHeaders);
            } else {
                headers.putAll(addHeaders);
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        public void setPriority(Priority priority) {
            this.priority = priority;
        }

        @Override
        public Priority getPriority() {
            return priority == null ? super.getPriority() : priority;
        }

        @Override
        protected Response<HttpResult> parseNetworkResponse(NetworkResponse response) {
            // Rewrites Content-Type in place so that parseCharset below reports UTF-8 instead of
            // ISO-8859-1, or for a header that names no charset; a response with no Content-Type
            // header is left unchanged.
            NetworkQueue.modifyCharsetWithUtf8Fallback(response);

            String charset;
            try {
                charset = HttpHeaderParser.parseCharset(response.headers);
                String jsonString = new String(
                        response.data,
                        charset);

                HttpHeaders responseHeaders = new HttpHeaders();
                responseHeaders.setAll(response.headers);

                JSONObject json = null;

                // An empty body leaves json null but still counts as success with the real status
                // code. A top-level array is wrapped: "[1,2]" becomes {"array":[1,2]}. A bare
                // scalar such as "true" also leaves json null.
                if (!TextUtils.isEmpty(jsonString)) {
                    Object object = new JSONTokener(jsonString).nextValue();
                    if (object instanceof JSONObject) {
                        json = (JSONObject) object;
                    } else if (object instanceof JSONArray) {
                        json = new JSONObject();
                        json.put("array", object);
                    }
                }

                return Response.success(
                        new JsonHttpResult(json, response.statusCode),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (JSONException | UnsupportedEncodingException e) {
                // Malformed JSON or an unknown charset name becomes a ParseError, which Volley
                // delivers to the error listener and so to processVolleyError.
                return Response.error(new ParseError(e));
            }
        }
    }


    @Instrumented
    private static class VolleyHttpRequest extends HttpRequest {

        /*package*/ VolleyHttpRequest(int method,
                                      @NonNull String url,
                                      @Nullable Map<String, String> headers,
                                      @Nullable JSONObject body,
                                      @Nullable JSONObject payload) {
            super(method,
                    url,
                    headers,
                    body,
                    payload);
        }

        /**
         * Both waitForResponse and dispatch send through this method, so every request gets the
         * same headers, priority, cache and retry settings.
         */
        private void addRequest(Response.Listener<HttpResult> listener,
                                Response.ErrorListener errorListener) {

            // Add the request to the RequestQueue.
            JSONObject body = body();
            final VolleyRequest request = new VolleyRequest(
                    httpMethod(),
                    url(),
                    useableBody(body),
                    listener,
                    errorListener);

            // Runs after the constructor has set the standard headers, so the caller's entries
            // take precedence on matching keys.
            request.addHeaders(headers());

            if (isHighPriority()) {
                request.setPriority(Request.Priority.IMMEDIATE);
            }

            // With caching off, each call goes to the network even though NetworkQueue's queue has
            // a disk cache.
            request.setShouldCache(false);

            // 8000 ms timeout, 0 retries, backoff multiplier 1.0: one attempt, which fails with a
            // TimeoutError if the socket waits longer than 8 seconds.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    8000,
                    0,
                    1.0F));

            NetworkQueue.getInstance().addToRequestQueue(request);
        }

        private String useableBody(JSONObject body) {
            String useableBody = "";
            // A body is sent only for methods other than GET and DELETE; a GET with a body, or a
            // null body, sends the empty string instead.
            if (body != null && httpMethod() != Request.Method.GET && httpMethod() != Request.Method.DELETE) {
                if (!(body instanceof JSONObject)) {
                    useableBody = body.toString();
                } else {
                    // Serializes the body through the New Relic instrumentation helper rather than
                    // calling toString directly.
                    useableBody = JSONObjectInstrumentation.toString(body);
                }
            }

            return useableBody;
        }

        @NonNull
        @Override
        public HttpResult waitForResponse() {
            HttpResult httpResult = null;

            // The future serves as both listener and error listener, so a success fills its result
            // and a VolleyError makes get throw an ExecutionException.
            RequestFuture<HttpResult> future = RequestFuture.newFuture();
            addRequest(
                    future,
                    future);

            try {
                // Blocks the calling thread for up to 8001 ms, slightly longer than the 8000 ms
                // socket timeout set in addRequest.
                httpResult = future.get(8001L, TimeUnit.MILLISECONDS);

                // A null result, for example from a null delivered value, is reported as
                // ERROR_PROCESSING_ITEM with status 0 so callers never receive null.
                if (httpResult == null) {
                    HubError error = new HubError();
                    error.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                    httpResult = new ErrorHttpResult(error, 0);
                }
            } catch (TimeoutException e) {
                // A timeout on the future itself is converted into a Volley TimeoutError so it
                // maps to NETWORK_REQUEST_TIMEOUT like a socket timeout.
                VolleyError volleyError = new TimeoutError();
                volleyError.initCause(e);
                httpResult = processVolleyError(volleyError);
            } catch (InterruptedException | ExecutionException e) {
                // Walks the cause chain until it finds a VolleyError or runs out of causes. For
                // example, ExecutionException(NoConnectionError) yields NoConnectionError and so
                // DEVICE_OFFLINE. An InterruptedException has no VolleyError cause, so it is
                // wrapped in a new VolleyError with no response, giving status 500 and
                // ERROR_PROCESSING_ITEM.
                Throwable cause = e;
                while (cause.getCause() != null && !(cause instanceof VolleyError)) {
                    cause = cause.getCause();
                }

                httpResult = processVolleyError(cause instanceof VolleyError ? (VolleyError) cause : new VolleyError(e));
            }

            return httpResult;
        }


        /**
         * Map a thrown VolleyError to an ErrorHttpResult with a Pelnenix specific error code and any other details
         * that will make it easier to decide what to do.
         *
         * @param volleyError, Error that was thrown during request
         * @return the error result carrying the HubError and the HTTP status code
         */
        @NonNull
        private ErrorHttpResult processVolleyError(@NonNull VolleyError volleyError) {
            HubError error = new HubError();

            // Kept when no response arrived (offline, timeout, wrapped exception), so the returned
            // ErrorHttpResult reports 500 in those cases.
            int statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;  // Default to Internal Error Status Code
            String responseErrorBody = null;            // Used to hold returned error String
            if (volleyError.networkResponse != null) {
                statusCode = volleyError.networkResponse.statusCode;

                HttpHeaders headers = new HttpHeaders();
                headers.setAll(volleyError.networkResponse.headers);
                error.setHeaders(headers);

                if (volleyError.networkResponse.data != null) {
                    // Decodes with the platform default charset, without the UTF-8 rewrite applied
                    // to successful responses.
                    responseErrorBody = new String(volleyError.networkResponse.data);
                }
            }

            // Timeout and offline checks come before the status switch, so a timeout that also
            // carries a response still reports NETWORK_REQUEST_TIMEOUT rather than a code derived
            // from the status.
            if (volleyError.getCause() instanceof TimeoutException || volleyError instanceof TimeoutError) {
                error.setStatusCode(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT);
            } else if( volleyError instanceof NoConnectionError) {
                error.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
            } else {
                switch (statusCode) {
                    // 401 always maps to UNAUTHORIZED_REQUEST; the broadcast also needs the
                    // access_token_expiration feature on, secure_login_flow off and an
                    // authenticated user.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        error.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);

                        // Broadcast unauthorized request status that will need to be handled by
                        // whichever client is currently logged in. Skipped with the secure
                        // login flow.
                        if (ApplicationSettings.isFeatureEnabled("access_token_expiration")
                                && !ApplicationSettings.isFeatureEnabled("secure_login_flow")
                                && AuthenticationHelper.isAuthenticated()) {

                            Intent userUnauthorizedIntent = new Intent("com.pelnenix.userUnauthorized");
                            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).
                                    sendBroadcast(userUnauthorizedIntent);
                        }

                        break;
                    case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                        error.setStatusCode(HubError.HubErrorCode.GATEWAY_TIMEOUT);
                        break;
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        error.setStatusCode(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT);
                        break;
                    // Covers every other status, including the 500 default, e.g. 404 or 503 become
                    // ERROR_PROCESSING_ITEM.
                    default:
                        error.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                }
            }

            // The server's error body, when present, takes priority over the exception's message
            // as the HubError message.
            if (TextUtils.isEmpty(responseErrorBody)) {
                error.setHubErrorMessage(volleyError.getLocalizedMessage());
            } else {
                error.setHubErrorMessage(responseErrorBody);
            }

            error.setException(volleyError);
            return new ErrorHttpResult(error, statusCode);
        }

        @Override
        public void dispatch(@Nullable final Class<? extends HttpDispatch.Callback> clazz) {
            // A null class falls back to the base Callback class, so handleSuccess and handleError
            // always receive a non-null class.
            final Class<? extends HttpDispatch.Callback> callbackClass = clazz == null ? HttpDispatch.Callback.class : clazz;

            // The cast to JsonHttpResult holds because VolleyRequest.parseNetworkResponse builds
            // only JsonHttpResult values on success.
            addRequest(
                    httpResult -> handleSuccess(callbackClass, (JsonHttpResult) httpResult),
                    volleyError -> handleError(callbackClass, processVolleyError(volleyError)));
        }
    }
}
