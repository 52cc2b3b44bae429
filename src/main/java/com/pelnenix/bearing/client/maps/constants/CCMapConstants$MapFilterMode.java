package com.pelnenix.bearing.client.maps.constants;

/**
 * The different modes for the MapMarkerDataSource
 *
 */
public enum CCMapConstants$MapFilterMode {
    /**
     * NONE loads only persistent markers; see MapMarkerManager.showPersistentOnly.
     */
    NONE,
    ALL,
    BOOKMARKS,
    REMINDERS
}
