/*
 * Builds a Volley request whose two listeners turn the outcome into HttpClientResultCallback
 * calls. On success the delegate receives the status, headers and parsed result. On failure it
 * receives a HubError whose code is chosen from the HTTP status or the error type. When the
 * delegate is null, both outcomes are dropped. The JSON body is passed to the request as text, or
 * null if there is none.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.global.service.HubError;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.net.HttpURLConnection;

import org.json.JSONObject;

@Instrumented
public class CallbackRequestFactory {

    public static NetworkQueue.CallbackRequest createRequest(final int method, String url, final HttpClientResultCallback delegate, JSONObject body) {
        Response.Listener<CallbackResponse> responseListener = new Response.Listener<CallbackResponse>() {
            @Override
            public void onResponse(CallbackResponse response) {
                // A null response is ignored entirely, so the delegate sees neither success nor
                // error in that case.
                if (null != delegate && response != null) {
                    delegate.didFinishRequest(response.statusCode,response.headers, response.result);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (null == delegate) {
                    return;
                }

                // Every path below calls didFinishWithError exactly once, with a code and a
                // message set.
                HubError hubError = new HubError();
                if (volleyError != null) {
                    // When the server answered, its headers and the Volley message are copied in.
                    // The status decides the code: 403 gives ERROR_PROCESSING_ITEM, 401 gives
                    // UNAUTHORIZED_REQUEST, and any other status, for example 500, gives
                    // GENERIC_EXCEPTION.
                    if (volleyError.networkResponse != null) {
                        HttpHeaders headers = new HttpHeaders();
                        headers.setAll(volleyError.networkResponse.headers);
                        hubError.setHeaders(headers);

                        hubError.setHubErrorMessage(volleyError.getMessage());

                        if (HttpURLConnection.HTTP_FORBIDDEN == volleyError.networkResponse.statusCode) {
                            hubError.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                        } else if (HttpURLConnection.HTTP_UNAUTHORIZED == volleyError.networkResponse.statusCode) {
                            hubError.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
                        } else {
                            hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                        }
                        delegate.didFinishWithError(hubError);
                    } else if (volleyError instanceof NoConnectionError) {
                        hubError.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
                        hubError.setHubErrorMessage("Unknown error");
                        delegate.didFinishWithError(hubError);
                    } else {
                        hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                        hubError.setHubErrorMessage("Unknown error");
                        delegate.didFinishWithError(hubError);
                    }
                } else {
                    hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                    hubError.setHubErrorMessage("Unknown error");
                    delegate.didFinishWithError(hubError);
                }
            }
        };

        // A non-null body is serialised to its JSON text; a null body stays null.
        String jsonInString = body != null ? (body instanceof JSONObject ? JSONObjectInstrumentation.toString(body) : body.toString() ) : null;
        NetworkQueue.CallbackRequest request =  new NetworkQueue.CallbackRequest(method, url, jsonInString, responseListener, errorListener);
        return request;
    }
}
