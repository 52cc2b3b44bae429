/*
 * Enumerates parameter values whose toString() text is what the tracker receives. Several
 * constants share one text, such as "Dismissed", "Open" and "Hidden", so the key they are sent
 * under is what tells them apart.
 */
package com.pelnenix.util.analytics;

/**
 * Metrics parameter values; toString() is the value sent to the tracker.
 */
public enum TrackedParameterValue {
    ALERT_DISMISSED_ACTION("Dismissed"),
    ALERT_POLL("Poll"),
    ALERT_SURVEY("Survey"),
    ALERT_TAPPED_ACTION("Tapped"),
    AUTH_ACTION_LOGOUT("Logout"),
    AUTH_ACTION_SIGN_IN("Sign In"),
    AUTH_PROVIDER_EMAIL("Email"),
    EVENT_ACTION_CANCEL("Cancel"),
    EVENT_ACTION_DELETE("Delete"),
    EVENT_ACTION_DOWNLOAD("Download"),
    EVENT_ACTION_OPEN("Open"),
    EVENT_DATA_EXPORT_TYPE_CALENDAR("Calendar"),
    EVENT_DATA_EXPORT_TYPE_CONTACTS("Contacts"),
    EVENT_DATA_EXPORT_TYPE_NOTES("Notes"),
    EVENT_FILTER_APPLIED_BOOKMARKED("Bookmarked"),
    EVENT_FILTER_APPLIED_SPEAKER("Speaker"),
    EVENT_FILTER_APPLIED_TAG("Tag"),
    EVENT_FILTER_APPLIED_TRACK("Track"),
    EVENT_PRIVACY_LEVEL_HIDDEN("Hidden"),
    EVENT_PRIVACY_LEVEL_LOCKED("Locked"),
    EVENT_PRIVACY_LEVEL_PUBLIC("Public"),
    EVENT_SCHEDULE_ITEM_ACTION_CANCELED("Canceled"),
    EVENT_SCHEDULE_ITEM_ACTION_CREATED("Created"),
    EVENT_SCHEDULE_ITEM_TYPE_ENTITY("Entity"),
    EVENT_SOCIAL_ACTION_SHARE("Share"),
    EVENT_SURVEY_ACTION_OPEN("Open"),
    /**
     * TRUE and FALSE are enum constants, so toJSON sends the strings "true" and "false", not JSON
     * booleans.
     */
    FALSE("false"),
    LAYOUT_MOBILE("Mobile"),
    LAYOUT_TABLET("Tablet"),
    LOGIN_PROMPT("Login Prompt"),
    PROFILE_DISMISSED_ACTION("Dismissed"),
    PROFILE_STATUS_HIDDEN("Hidden"),
    PROFILE_STATUS_VISIBLE("Visible"),
    TRUE("true"),
    VIDEO_TYPE_EMBEDDED("Embedded");

    private final String value;

    TrackedParameterValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
