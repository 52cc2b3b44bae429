/*
 * Holds the data behind a session's detail header. The name, time, location, webcast, parent,
 * track and icon fields are copied once from a Builder and never change. Reminder, bookmark,
 * schedule action, schedule button state, capacity status, rating and callback stay writable
 * through setters, so the same instance can be updated in place after build. Builder fields that
 * are never set stay null or false. The capacity status starts at 0, the schedule action at
 * NO_AVAILABLE_ACTION and the schedule button enabled, until their setters run.
 */
package com.pelnenix.bearing.client.model;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;

/**
 * What the main section of a session's detail page shows: name, time, room, track, parent
 * session, webcast, and the state of its buttons (reminder, schedule, bookmark) with the
 * session's capacity status.
 */
public class SessionDetailMainSection {
    /**
     * Filled only by the constructor from the builder and final, so showing a different session
     * needs a new build.
     */
    private final String oid;
    private final String tableName;
    private final String sessionName;
    private final String time;
    private final String imageUrl;
    private final String locationName;
    private final String locationOid;
    private final String webcastUrl;
    private final String webcastCode;
    private final String webcastTitle;
    private final String embeddedVideoUrl;
    private final String parentName;
    private final String parentOid;
    private final String trackName;
    private final String trackColor;
    private final String codeName;
    private final String iconName;
    private final boolean isSubsession;
    private final boolean hasSubsessions;
    /**
     * Seeded from the builder, but still writable afterwards through setHasReminder and
     * setIsBookmarked.
     */
    private boolean hasReminder;
    private boolean isBookmarked;
    /**
     * Not part of the builder, so it starts as NO_AVAILABLE_ACTION and changes only through
     * setAvailableScheduleAction.
     */
    private AvailableAction availableScheduleAction = AvailableAction.NO_AVAILABLE_ACTION;
    /**
     * Enabled by default; only setIsScheduleButtonEnabled can turn it off.
     */
    private boolean isScheduleButtonEnabled = true;
    /**
     * Not part of the builder, so it reads 0 until setCapacityStatus is called.
     */
    private int capacityStatus;
    /**
     * Stays null until setUserRating is called.
     */
    @Nullable private Integer userRating;
    /**
     * Null until setSessionDetailMainCallback is called; the getter returns it as it is, with no
     * fallback.
     */
    @Nullable private SessionDetailMainCallback sessionDetailMainCallback;

    /**
     * Private, so instances come only from Builder.build, which passes itself here. Every builder
     * value is copied once, so builder calls made later never reach this instance.
     */
    private SessionDetailMainSection(Builder builder) {
        this.oid = builder.oid;
        this.tableName = builder.tableName;
        this.sessionName = builder.sessionName;
        this.time = builder.time;
        this.imageUrl = builder.imageUrl;
        this.locationName = builder.locationName;
        this.locationOid = builder.locationOid;
        this.webcastUrl = builder.webcastUrl;
        this.webcastCode = builder.webcastCode;
        this.webcastTitle = builder.webcastTitle;
        this.embeddedVideoUrl = builder.embeddedVideoUrl;
        this.parentName = builder.parentName;
        this.parentOid = builder.parentOid;
        this.trackName = builder.trackName;
        this.trackColor = builder.trackColor;
        this.codeName = builder.codeName;
        this.iconName = builder.iconName;
        this.isSubsession = builder.isSubsession;
        this.hasSubsessions = builder.hasSubsessions;
        this.hasReminder = builder.hasReminder;
        this.isBookmarked = builder.isBookmarked;
    }

    public String getOid() {
        return oid;
    }

    public String getTableName() {
        return tableName;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getTime() {
        return time;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getLocationOid() {
        return locationOid;
    }

    public String getWebcastUrl() {
        return webcastUrl;
    }

    public String getWebcastCode() {
        return webcastCode;
    }

    public String getWebcastTitle() {
        return webcastTitle;
    }

    public String getEmbeddedVideoUrl() {
        return embeddedVideoUrl;
    }

    public String getParentName() {
        return parentName;
    }

    public String getParentOid() {
        return parentOid;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackColor() {
        return trackColor;
    }

    public String getCodeName() {
        return codeName;
    }

    public String getIconName() {
        return iconName;
    }

    public boolean isSubsession() {
        return isSubsession;
    }

    public boolean hasSubsessions() {
        return hasSubsessions;
    }

    public boolean hasReminder() {
        return hasReminder;
    }

    /**
     * These setters only change this object; nothing is written to storage here.
     */
    public void setHasReminder(boolean hasReminder) {
        this.hasReminder = hasReminder;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public void setIsBookmarked(boolean bookmarked) {
        this.isBookmarked = bookmarked;
    }

    public AvailableAction getAvailableScheduleAction() {
        return availableScheduleAction;
    }

    public void setAvailableScheduleAction(AvailableAction action) {
        this.availableScheduleAction = action;
    }

    public boolean isScheduleButtonEnabled() {
        return isScheduleButtonEnabled;
    }

    public void setIsScheduleButtonEnabled(boolean enabled) {
        this.isScheduleButtonEnabled = enabled;
    }

    /** One of the Session.CAPACITY_* statuses. */
    public int getCapacityStatus() {
        return capacityStatus;
    }

    public void setCapacityStatus(int capacityStatus) {
        this.capacityStatus = capacityStatus;
    }

    /** The user's rating of the session (RatingManager: -1 when not rated); null where the event allows no rating. */
    @Nullable
    public Integer getUserRating() {
        return userRating;
    }

    public void setUserRating(@Nullable Integer userRating) {
        this.userRating = userRating;
    }

    @Nullable
    public SessionDetailMainCallback getSessionDetailMainCallback() {
        return sessionDetailMainCallback;
    }

    public void setSessionDetailMainCallback(@Nullable SessionDetailMainCallback callback) {
        this.sessionDetailMainCallback = callback;
    }

    /**
     * Fluent builder: each method stores one value and returns the same builder, so calls chain in
     * any order. Strings left unset stay null and flags left unset stay false.
     */
    public static class Builder {
        private String oid;
        private String tableName;
        private String sessionName;
        private String time;
        private String imageUrl;
        private String locationName;
        private String locationOid;
        private String webcastUrl;
        private String webcastCode;
        private String webcastTitle;
        private String embeddedVideoUrl;
        private String parentName;
        private String parentOid;
        private String trackName;
        private String trackColor;
        private String codeName;
        private String iconName;
        private boolean isSubsession;
        private boolean hasSubsessions;
        private boolean hasReminder;
        private boolean isBookmarked;

        public Builder oid(String oid) {
            this.oid = oid;
            return this;
        }

        public Builder tableName(String tableName) {
            this.tableName = tableName;
            return this;
        }

        public Builder sessionName(String sessionName) {
            this.sessionName = sessionName;
            return this;
        }

        public Builder time(String time) {
            this.time = time;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder locationName(String locationName) {
            this.locationName = locationName;
            return this;
        }

        public Builder locationOid(String locationOid) {
            this.locationOid = locationOid;
            return this;
        }

        public Builder webcastUrl(String webcastUrl) {
            this.webcastUrl = webcastUrl;
            return this;
        }

        public Builder webcastCode(String webcastCode) {
            this.webcastCode = webcastCode;
            return this;
        }

        public Builder webcastTitle(String webcastTitle) {
            this.webcastTitle = webcastTitle;
            return this;
        }

        public Builder embeddedVideoUrl(String embeddedVideoUrl) {
            this.embeddedVideoUrl = embeddedVideoUrl;
            return this;
        }

        public Builder parentName(String parentName) {
            this.parentName = parentName;
            return this;
        }

        public Builder parentOid(String parentOid) {
            this.parentOid = parentOid;
            return this;
        }

        public Builder trackName(String trackName) {
            this.trackName = trackName;
            return this;
        }

        public Builder trackColor(String trackColor) {
            this.trackColor = trackColor;
            return this;
        }

        public Builder codeName(String codeName) {
            this.codeName = codeName;
            return this;
        }

        public Builder iconName(String iconName) {
            this.iconName = iconName;
            return this;
        }

        public Builder isSubsession(boolean isSubsession) {
            this.isSubsession = isSubsession;
            return this;
        }

        public Builder hasSubsessions(boolean hasSubsessions) {
            this.hasSubsessions = hasSubsessions;
            return this;
        }

        public Builder hasReminder(boolean hasReminder) {
            this.hasReminder = hasReminder;
            return this;
        }

        public Builder isBookmarked(boolean isBookmarked) {
            this.isBookmarked = isBookmarked;
            return this;
        }

        /**
         * Each call makes a new, separate section from the builder's current values, so one
         * builder can build several. A value set after build changes only later results.
         */
        public SessionDetailMainSection build() {
            return new SessionDetailMainSection(this);
        }
    }
}
