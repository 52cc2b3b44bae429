package com.pelnenix.bearing.net.httpclient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * What is needed to (re)issue an HTTP call: method (Volley Request.Method), URL, body and the
 * caller's context payload. Implemented by live requests and by stored retries.
 */
public interface HttpRequestDetails {
    int httpMethod();

    @NonNull
    String url();

    @Nullable
    JSONObject body();

    @Nullable
    JSONObject context();
}
