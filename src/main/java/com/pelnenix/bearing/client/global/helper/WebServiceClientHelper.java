/*
 * A lazily created singleton that gives web service calls the client's User-Agent text and device
 * id. The User-Agent is built once from string resources and Build fields and then kept for the
 * life of the process. The device id is fetched from PreferencesHelper on every call.
 */
package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.Locale;

/**
 * Identity of this client towards the web services: the User-Agent text and the device id sent
 * as the Udid header.
 */
public final class WebServiceClientHelper {

    private static WebServiceClientHelper instance;

    private String userAgent;

    private WebServiceClientHelper() {
    }

    public static synchronized WebServiceClientHelper getInstance() {
        // getInstance is synchronized, so concurrent first calls share one instance.
        if (instance == null) {
            instance = new WebServiceClientHelper();
        }
        return instance;
    }

    /** "&lt;app name&gt;/&lt;release&gt; (Android &lt;version&gt;; &lt;maker&gt; &lt;model&gt;; &lt;phone|tablet&gt;)". */
    @NonNull
    public String userAgent() {
        // Not synchronized: concurrent first calls may each format the string, but they produce
        // the same text.
        if (userAgent == null) {
            Context context = ApplicationDelegate.getContext();
            // Locale.US keeps the format independent of the device locale. Example: "App/1.0
            // (Android 14; Maker Model; phone)".
            userAgent = String.format(Locale.US, "%s/%s (Android %s; %s %s; %s)",
                    context.getString(R.string.app_display_name),
                    context.getString(R.string.cc_release_version),
                    Build.VERSION.RELEASE,
                    Build.MANUFACTURER,
                    Build.MODEL,
                    ApplicationDelegate.isTablet() ? "tablet" : "phone");
        }
        return userAgent;
    }

    /** The install's device id (made once, then kept in preferences). */
    public String getDeviceUdid() {
        // The first call on an install makes and commits a random UUID; later calls return the
        // stored one.
        return PreferencesHelper.getDeviceId();
    }
}
