/*
 * Enumerates the property keys of tracked actions, each holding the display text its toString()
 * returns. TrackedParameterMap is keyed by these constants and toJSON writes each key as that
 * text, so the tracker sees "Event OID" rather than EVENT_OID. The texts within this enum are all
 * distinct, so two keys never collide in one JSON object.
 */
package com.pelnenix.util.analytics;

/**
 * Metrics parameter keys; toString() is the property name sent to the tracker. The VIEW_TYPE_* values are also sent as the page type.
 */
public enum TrackedParameterType {
    ACCEPTER_OID("Accepter OID"),
    ACTION("Action"),
    ACTION_CONTEXT("Action Context"),
    ALERT_TYPE("Alert Type"),
    APPLIED_FILTERS("Applied Filters"),
    ASSET_OID("Asset OID"),
    AUTHENTICATION_STATUS("Authentication Status"),
    AUTH_ACTION("Auth Action"),
    AUTH_PROVIDER("Auth Provider"),
    AUTH_SOURCE("Auth Source"),
    BANNER_IMPRESSION_COUNT("Banner Impression Count"),
    BANNER_OID("Banner OID"),
    BANNER_OIDS_VIEWED("Banner OIDs Viewed"),
    BOOKMARKED("Bookmarked"),
    BOOKMARK_COUNT("Bookmark Count"),
    CAPACITY("Capacity"),
    CONTACT_OID("Contact OID"),
    CONTACT_SHARED_COUNT("Contact Shared Count"),
    CORE_SURVEY_ID("Core Survey ID"),
    DURATION("Duration"),
    ENTITY_RECORD_OID("Entity Record OID"),
    ENTITY_TABLE_NAME("Entity Table Name"),
    ENTITY_TITLE("Entity Title"),
    ENTITY_VALUE("Entity Value"),
    EVENT_FEATURES("Event Features"),
    EVENT_OID("Event OID"),
    EVENT_SHORTNAME("Event Short Name"),
    EXPORT_COUNT("Export Count"),
    FIRST_TIME("First Time"),
    FROM_MENU("From Menu"),
    IGNORER_OID("Ignorer OID"),
    INVITEES("Invitees"),
    LAYOUT("Layout"),
    LINK_URL("Link URL"),
    LIVE_URL("Live URL"),
    LOCATION_NAME("Location Name"),
    LOCATION_OID("Location OID"),
    MAP_TYPE("Map Type"),
    MESSAGES_SENT("Messages Sent"),
    METRIC_ID("Metric ID"),
    MODIFIER("Modifier"),
    NETWORK("Network"),
    NOTES_TAKEN_COUNT("Notes Taken Count"),
    PAGE_VIEWS_COUNT("Page Views Count"),
    PREVIEW("Preview"),
    PRIVACY_LEVEL("Privacy Level"),
    PROFILE_STATUS("Profile Status"),
    PUSH_NOTIFICATION_HAS_URL("Push Notification Has URL"),
    PUSH_NOTIFICATION_URL("Push Notification URL"),
    RATING_VALUE("Rating Value"),
    REASON("Reason"),
    RECIPIENT_COUNT("Recipient Count"),
    RELEASE_VERSION("Release Version"),
    REMINDER_COUNT("Reminder Count"),
    REMINDER_TIME_OFFSET("Reminder Time Offset"),
    SCHEDULED_ITEM_COUNT("Scheduled Item Count"),
    SHARER_OID("Sharer OID"),
    SPEAKER_COUNT("Speaker Count"),
    SURVEY_OID("Survey OID"),
    SYNC_COUNT("Sync Count"),
    SYNC_MAX_TIME("Sync Max Time"),
    SYNC_MIN_TIME("Sync Min Time"),
    SYNC_TOTAL_BIG_SYNCS("Sync Total Big Syncs"),
    SYNC_TOTAL_FAILURES("Sync Total Failures"),
    SYNC_TOTAL_RECORDS("Sync Total Records"),
    SYNC_TOTAL_TIME("Sync Total Time"),
    TAG_COUNT("Tag Count"),
    TAG_NAME("Tag Name"),
    TAPPED_UNREAD_NOTIFICATIONS("Tapped Unread Notifications"),
    TIME_ZONE("Time Zone"),
    TOTAL_UNREAD_NOTIFICATIONS("Total Unread Notifications"),
    TRACK_COUNT("Track Count"),
    TYPE("Type"),
    VALUE("Value"),
    VIEW_TITLE("View Title"),
    /**
     * "Detail" and "List" are also TrackedParameterContext texts, so the text alone does not tell
     * which enum a received value came from.
     */
    VIEW_TYPE_DETAIL("Detail"),
    VIEW_TYPE_FILTERED_LIST("Filtered List"),
    VIEW_TYPE_GAME("Game"),
    VIEW_TYPE_LIST("List"),
    WORD_COUNT("Word Count");

    /**
     * The property name written to JSON; changing it renames that property in every event using
     * this key, while renaming the constant changes nothing sent.
     */
    private final String value;

    TrackedParameterType(String value) {
        this.value = value;
    }

    /**
     * valueOf() still expects constant names such as WORD_COUNT, not "Word Count".
     */
    @Override
    public String toString() {
        return value;
    }
}
