/*
 * A value object for a location page's main section, created only through its Builder. Name,
 * coordinates and url are fixed at build time. The note flag, bookmark flag and callback can
 * change afterwards so the page can be updated in place. Unlike the attendee section, it is not
 * parcelable.
 */
package com.pelnenix.bearing.client.model;

import androidx.annotation.Nullable;
import com.pelnenix.bearing.client.eventguide.detail.adapter.BasicDetailMainCallback;

/**
 * What the main section of a location's detail page shows (with its map position), and its
 * note / bookmark state.
 */
public class LocationDetailMainSection {

    private final String name;
    /**
     * Boxed Double, so latitude and longitude can be null when the builder never set them.
     */
    private final Double latitude;
    private final Double longitude;
    private final String url;
    /**
     * Mutable, so the page can show a new note or bookmark state without rebuilding the section.
     */
    private boolean hasNote;
    private boolean isBookmarked;
    /**
     * Can be set through the builder or later; null when neither has set it.
     */
    @Nullable private BasicDetailMainCallback detailMainCallback;

    /**
     * Copies the builder's values, so later changes to the builder do not affect a built section.
     */
    private LocationDetailMainSection(Builder builder) {
        this.name = builder.name;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.url = builder.url;
        this.hasNote = builder.hasNote;
        this.isBookmarked = builder.isBookmarked;
        this.detailMainCallback = builder.detailMainCallback;
    }

    public String getName() {
        return name;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getUrl() {
        return url;
    }

    public boolean hasNote() {
        return hasNote;
    }

    public void setHasNote(boolean hasNote) {
        this.hasNote = hasNote;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public void setIsBookmarked(boolean bookmarked) {
        this.isBookmarked = bookmarked;
    }

    @Nullable
    public BasicDetailMainCallback getDetailMainCallback() {
        return detailMainCallback;
    }

    public void setDetailMainCallback(@Nullable BasicDetailMainCallback callback) {
        this.detailMainCallback = callback;
    }

    /**
     * Unset fields stay at Java defaults: null for the strings, coordinates and callback, and
     * false for both flags.
     */
    public static class Builder {
        private String name;
        private Double latitude;
        private Double longitude;
        private String url;
        private boolean hasNote;
        private boolean isBookmarked;
        private BasicDetailMainCallback detailMainCallback;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder latitude(Double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder longitude(Double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder hasNote(boolean hasNote) {
            this.hasNote = hasNote;
            return this;
        }

        public Builder isBookmarked(boolean isBookmarked) {
            this.isBookmarked = isBookmarked;
            return this;
        }

        /**
         * Accepts null, which leaves the section without a callback.
         */
        public Builder detailMainCallback(BasicDetailMainCallback detailMainCallback) {
            this.detailMainCallback = detailMainCallback;
            return this;
        }

        /**
         * Each call returns a new section from the current builder values.
         */
        public LocationDetailMainSection build() {
            return new LocationDetailMainSection(this);
        }
    }
}
