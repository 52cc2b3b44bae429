/*
 * Callbacks that report progress start and stop, success with an Intent, failure as an
 * ErrorHttpResult, and supply an analytics context.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.content.Intent;

import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.util.analytics.TrackedParameterContext;

public interface CheckPasswordDelegate {
    void onSucess(Intent intent);
    void onError(ErrorHttpResult error);
    void startProgress();
    void stopProgress();
    TrackedParameterContext getMetricContext();
}
