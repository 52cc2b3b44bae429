/*
 * Callback for a list position's add or remove result.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

public interface ScheduleActionResult$ScheduleActionCallback {
        void onScheduleActionFinished(int position, boolean isAdded);
    }
