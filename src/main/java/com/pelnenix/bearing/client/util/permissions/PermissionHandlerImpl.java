/*
 * Forwards both permission calls straight to the AndroidX compat helpers, with no extra logic.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * PermissionHandler over the AndroidX compat calls; the result arrives in the activity's
 * onRequestPermissionsResult.
 */
class PermissionHandlerImpl implements PermissionHandler {
    @Override
    public int hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission);
    }

    /**
     * Returns at once; the request code comes back with the answer in onRequestPermissionsResult,
     * which is how the answer is matched to this request.
     */
    @Override
    public void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
