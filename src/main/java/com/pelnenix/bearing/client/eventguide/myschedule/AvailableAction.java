/*
 * Enum of the next schedule or check-in states; it holds only constants and no behavior.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * The schedule or check-in action a user can take next on a session or schedule item.
 */
public enum AvailableAction {
    NO_AVAILABLE_ACTION,
    CHECKIN,
    CHECKED_IN,
    ADD_TO_SCHEDULE,
    REMOVE_FROM_SCHEDULE
}
