/*
 * A static, stateless helper: callers pass their activity whenever the rule should be re-applied,
 * and a null activity is ignored.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Keeps phones in portrait and lets tablets rotate freely.
 */
public final class ScreenLocker {

    private ScreenLocker() {
    }

    public static void updateLockState(@Nullable Activity activity) {
        if (activity == null) {
            return;
        }
        int orientation = ApplicationDelegate.isTablet()
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // The orientation is written only when it differs, so repeated calls do not re-request the
        // same orientation.
        if (activity.getRequestedOrientation() != orientation) {
            activity.setRequestedOrientation(orientation);
        }
    }
}
