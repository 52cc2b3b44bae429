/*
 * Puts the system permission check and request behind an interface, so the code that uses them is
 * not tied to one implementation.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;

/**
 * Access to the system's runtime permissions.
 */
interface PermissionHandler {
    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    int hasPermission(Activity activity, String permission);

    void requestPermissions(Activity activity, String[] permissions, int requestCode);
}
