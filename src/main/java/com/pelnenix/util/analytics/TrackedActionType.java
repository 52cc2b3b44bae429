/*
 * Enumerates the action names used in metrics, each holding the display text its toString()
 * returns. That text, not the constant name, is what reaches the tracker, and any enum value
 * placed in a TrackedParameterMap is written as its toString() the same way.
 */
package com.pelnenix.util.analytics;

/**
 * Metrics action names; toString() is the name sent to the tracker.
 */
public enum TrackedActionType {
    ACCOUNT_AUTH("Account Auth"),
    APP_PAGE_VIEWED("App Page Viewed"),
    APP_SESSION_ENDED("App Session Ended"),
    APP_SESSION_STARTED("App Session Started"),
    CLICKED("Clicked"),
    CONTACT_ACCEPTED("Contact Accepted"),
    CONTACT_IGNORED("Contact Ignored"),
    CONTACT_SHARED("Contact Shared"),
    CONTACT_VIEWED("Contact Viewed"),
    EVENT_ALERT_ACTION("Event Alert Action"),
    EVENT_ATTACHMENT_VIEWED("Event Attachment Viewed"),
    EVENT_BEACON_TRIGGERED("Event Beacon Triggered"),
    EVENT_BOOKMARK_CREATED("Event Bookmark Created"),
    EVENT_BOOKMARK_SCHEDULE_ITEM("Event Bookmark Schedule Item"),
    EVENT_DATA_EXPORT("Event Data Export"),
    EVENT_DIALOG_ACTION("Event Dialog Action"),
    EVENT_DIRECTORY_ACTION("Event Directory Action"),
    EVENT_DOWNLOADED("Event Downloaded"),
    EVENT_EXTERNAL_LINK_VIEWED("Event External Link Viewed"),
    EVENT_EXTRAS_OPENED("Event Extras Opened"),
    EVENT_FILTER_APPLIED("Event Filter Applied"),
    EVENT_ITEM_SELECTED("Event Item Selected"),
    EVENT_LOCATION_NAVIGATED("Event Location Navigated"),
    EVENT_MESSAGE_END("Event Message End"),
    EVENT_NOTE_TAKEN("Event Note Taken"),
    EVENT_PAGE_VIEWED("Event Page Viewed"),
    EVENT_PHOTO_TAKEN("Event Photo Taken"),
    EVENT_PHOTO_VIEWED("Event Photo Viewed"),
    EVENT_PUSH_NOTIFICATION_VIEWED("Event Push Notification Viewed"),
    EVENT_RATING_TAPPED("Event Rating Tapped"),
    EVENT_REMINDER_SET("Event Reminder Set"),
    EVENT_REMOVED("Event Removed"),
    EVENT_SCHEDULE_ITEM("Event Schedule Item"),
    EVENT_SESSION_ENDED("Event Session Ended"),
    EVENT_SESSION_STARTED("Event Session Started"),
    EVENT_SOCIAL_ACTION("Event Social Action"),
    EVENT_SURVEY_ACTION("Event Survey Action"),
    EVENT_TAG_TAPPED("Event Tag Tapped"),
    EVENT_VIDEO_ACTION("Event Video Action"),
    EVENT_VIRTUAL_ROOM_ACTION("Event Virtual Room Action"),
    LIVE_QA_ACTION("Live Qa Action"),
    PROFILE_ACTION("Profile Action"),
    SESSION_RESERVATION_ERROR("Session Reservation Error"),
    WEBCAST_OPENED("Webcast Opened");

    /**
     * The exact text sent; changing it changes the event name the tracker receives, while renaming
     * the constant changes nothing sent.
     */
    private final String value;

    TrackedActionType(String value) {
        this.value = value;
    }

    /**
     * name() and valueOf() still use constant names, so valueOf("Clicked") throws; mapping text
     * back to a constant needs a search over values().
     */
    @Override
    public String toString() {
        return value;
    }
}
