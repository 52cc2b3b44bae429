/*
 * Gives permission code a way to reach the PermissionManager of the screen that implements this
 * interface.
 */
package com.pelnenix.bearing.client.util.permissions;

/**
 * A screen that asks for runtime permissions through a PermissionManager (and passes the results to
 * it).
 */
public interface ManagedPermissionActivity {
    PermissionManager getPermissionManager();
}
