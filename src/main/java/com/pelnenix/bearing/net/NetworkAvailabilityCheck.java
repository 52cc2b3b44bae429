package com.pelnenix.bearing.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Connectivity checks against the system's active network.
 */
public final class NetworkAvailabilityCheck {

    private NetworkAvailabilityCheck() {
    }

    /** True while the active network is connected or connecting. */
    public static boolean isOnline() {
        NetworkInfo info = activeNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /** True when an active network exists, is available and is connected. */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetworkInfo();
        return info != null && info.isAvailable() && info.isConnected();
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetworkInfo() {
        Context context = ApplicationDelegate.getContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
