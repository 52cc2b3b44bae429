/*
 * Keeps delegates in a SparseArray keyed by request id, plus one shared list of the permissions
 * most recently asked for. Each result method removes the delegate before calling it, so a result
 * reported twice for one id reaches the delegate only once, and an unknown id is ignored.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * In-memory TaskStore: a request is forgotten once its delegate has been told the result.
 */
class TaskStoreImpl implements TaskStore {
    private final SparseArray<PermissionDelegate> delegates = new SparseArray<>();
    private List<String> requestedPermissions = new ArrayList<>();

    @Override
    public void addPermissionTask(int permissionId, PermissionDelegate delegate, List<String> permissions) {
        delegates.put(permissionId, delegate);
        // Each add replaces the shared list with a copy, so a newer request's permissions take the
        // place of an earlier one's; null becomes an empty list.
        requestedPermissions = permissions != null ? new ArrayList<>(permissions) : new ArrayList<>();
    }

    @Override
    public boolean hasPermission(int permissionId) {
        // Tests key presence rather than get() != null, so an id stored with a null delegate still
        // counts as pending.
        return delegates.indexOfKey(permissionId) >= 0;
    }

    @Override
    public PermissionDelegate get(int permissionId) {
        return delegates.get(permissionId);
    }

    @Override
    public List<String> getRequestedPermissions() {
        return requestedPermissions;
    }

    private PermissionDelegate remove(int permissionId) {
        PermissionDelegate delegate = delegates.get(permissionId);
        delegates.remove(permissionId);
        return delegate;
    }

    @Override
    public void onPermissionGranted(int permissionId) {
        PermissionDelegate delegate = remove(permissionId);
        if (delegate != null) {
            delegate.onPermissionGranted();
        }
    }

    @Override
    public void onPermissionPartialGranted(int permissionId, Map<String, Integer> permissionsResult) {
        PermissionDelegate delegate = remove(permissionId);
        if (delegate != null) {
            delegate.onPermissionPartialGranted(permissionsResult);
        }
    }

    @Override
    public void onPermissionDenied(int permissionId) {
        PermissionDelegate delegate = remove(permissionId);
        if (delegate != null) {
            delegate.onPermissionDenied();
        }
    }
}
