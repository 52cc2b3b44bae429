/*
 * Sends handled exceptions to New Relic with optional custom attributes, and builds a toast
 * showing the build's release version.
 */
package com.pelnenix.util;

import android.app.Activity;
import android.widget.Toast;

import com.newrelic.agent.android.NewRelic;
import com.pelnenix.bearing.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports handled exceptions to New Relic; reporting never throws.
 */
public final class ErrorTracker {

    private ErrorTracker() {
    }

    public static void logSilentException(Exception exception, Map<String, Object> customParams) {
        try {
            Map<String, Object> attributes = new HashMap<>();
            // Entries with a null key or null value are dropped, and the caller's map is copied
            // rather than passed on.
            if (customParams != null) {
                for (Map.Entry<String, Object> entry : customParams.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        attributes.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            NewRelic.recordHandledException(exception, attributes);
        } catch (Throwable ignored) {
            // analytics must never break a job
        }
    }

    /**
     * A toast showing the release version of this build.
     */
    public static Toast getBuildVersionToast(Activity activity) {
        // The toast is only created here; the caller must call show().
        String version = activity.getString(R.string.cc_release_version);
        return Toast.makeText(activity, version, Toast.LENGTH_LONG);
    }
}
