package com.pelnenix.bearing.client.util.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;

import java.util.Map;

/**
 * Handles permission request results.
 * Extend this class and pass it to
 * {@link PermissionManager#requestPermission(int, String, PermissionDelegate)} or
 * {@link PermissionManager#requestPermissions(int, String[], PermissionDelegate, String)}
 * along with the permission you would like to request.
 */
public abstract class PermissionDelegate {

    private static final String TAG = "PermissionDelegate";

    private Context context;
    private String[] permissions;

    /**
     *
     * @param context Context
     * @param permission Permission to request.
     */
    public PermissionDelegate(Context context, String permission) {
        // The array always has exactly one element, so the denial message names a single
        // permission group.
        this(context, new String[]{permission});
    }

    /**
     *
     * @param context Context
     * @param permissions Permissions array to request.
     */
    public PermissionDelegate(Context context, String[] permissions) {
        this.context = context;
        this.permissions = permissions;
    }

    /**
     * Called when the requested permissions are all granted.
     */
    public abstract void onPermissionGranted();

    /**
     * Called when the requested permissions are not all granted but
     * some are granted.
     */
    public void onPermissionPartialGranted(Map<String, Integer> permissionsResult) {
        // By default a partial grant is treated like a full denial; override to act on the
        // per-permission results.
        onPermissionDenied();
    }

    /**
     * Called when the requested permissions are all denied and
     * no permission is granted.
     */
    public void onPermissionDenied() {
        StringBuilder sb = new StringBuilder();

        // A null or empty array leaves the group list empty, so the message is formatted with an
        // empty string.
        if (permissions != null && permissions.length > 0) {
            sb.append(getPermissionName(permissions[0]));
            for (int i = 1; i < permissions.length; i++) {
                sb.append(", ").append(getPermissionName(permissions[i]));
            }
        }

        // The denial string resource is expected to hold one %s placeholder that receives the
        // comma-separated group labels.
        String permissionDenialMsg = String.format(context.getString(R.string.universal_permission_denial), sb.toString());
        Toast.makeText(context, permissionDenialMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the label of the permission's group, or an empty string when the permission or its
     * group cannot be found.
     */
    private String getPermissionName(String permission) {
        String permissionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            // Permissions without a group make this lookup use a null group name.
            PermissionGroupInfo groupInfo = packageManager.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
            permissionName = groupInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            CCLogger.error(TAG, e.getMessage());
        }
        return permissionName;
    }
}
