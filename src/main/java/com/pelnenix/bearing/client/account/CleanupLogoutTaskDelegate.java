/*
 * Single-method callback interface, usable as a lambda, through which the caller learns that
 * logout cleanup has ended.
 */
package com.pelnenix.bearing.client.account;

/**
 * Called on the main thread once the logout cleanup has finished.
 */
@FunctionalInterface
public interface CleanupLogoutTaskDelegate {
    void onLogoutCleanupFinished();
}
