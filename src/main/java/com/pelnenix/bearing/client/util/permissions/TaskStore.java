/*
 * Pending permission requests are kept by id until one of the three result methods is called for
 * that id, which tells the stored delegate. The requested-permission list is separate from the ids
 * and describes only the latest request.
 */
package com.pelnenix.bearing.client.util.permissions;

import java.util.List;
import java.util.Map;

/**
 * The permission requests waiting for their result, by request id, each with the delegate to tell
 * and the permissions it asked for.
 */
interface TaskStore {
    void addPermissionTask(int permissionId, PermissionDelegate delegate, List<String> requestedPermissions);

    boolean hasPermission(int permissionId);

    PermissionDelegate get(int permissionId);

    /** The permissions asked for by the latest request. */
    List<String> getRequestedPermissions();

    void onPermissionGranted(int permissionId);

    void onPermissionPartialGranted(int permissionId, Map<String, Integer> permissionsResult);

    void onPermissionDenied(int permissionId);
}
