/*
 * Contract for activities that re-apply the device-kind orientation rule on request.
 */
package com.pelnenix.bearing.client.eventguide.controller;

/**
 * An activity whose orientation follows the device kind (see {@link ScreenLocker}).
 */
public interface IScreenLockable {
    void updateLockState();
}
