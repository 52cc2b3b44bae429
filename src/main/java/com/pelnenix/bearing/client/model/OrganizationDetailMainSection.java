/*
 * Holds the values one organization detail header needs, assembled through the nested Builder.
 * Identity and display fields are fixed at build time. The note and bookmark flags and the
 * callback stay mutable, so the screen can reflect a change without building a new section.
 * Nothing is validated: unset strings stay null and unset flags stay false.
 */
package com.pelnenix.bearing.client.model;

import androidx.annotation.Nullable;
import com.pelnenix.bearing.client.eventguide.detail.adapter.BasicDetailMainCallback;

/**
 * What the main section of an organization's detail page shows, and its note / bookmark state.
 */
public class OrganizationDetailMainSection {

    private final String oid;
    private final String name;
    private final String imageUrl;
    private final String locationName;
    private final String locationOid;
    private final String videoUrl;
    /**
     * The two flags stay mutable after build and are changed through setHasNote and
     * setIsBookmarked.
     */
    private boolean hasNote;
    private boolean isBookmarked;
    /**
     * Null when the builder was not given one or it was later cleared, so callers must check
     * before use.
     */
    @Nullable private BasicDetailMainCallback detailMainCallback;

    private OrganizationDetailMainSection(Builder builder) {
        this.oid = builder.oid;
        this.name = builder.name;
        this.imageUrl = builder.imageUrl;
        this.locationName = builder.locationName;
        this.locationOid = builder.locationOid;
        this.videoUrl = builder.videoUrl;
        this.hasNote = builder.hasNote;
        this.isBookmarked = builder.isBookmarked;
        this.detailMainCallback = builder.detailMainCallback;
    }

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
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

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean hasNote() {
        return hasNote;
    }

    /**
     * Changes only this in-memory flag; nothing is stored.
     */
    public void setHasNote(boolean hasNote) {
        this.hasNote = hasNote;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    /**
     * Changes only this in-memory flag; nothing is stored.
     */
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
     * Collects values through chained calls. Each setter returns the builder, and a later call for
     * the same field overwrites the earlier value.
     */
    public static class Builder {
        private String oid;
        private String name;
        private String imageUrl;
        private String locationName;
        private String locationOid;
        private String videoUrl;
        private boolean hasNote;
        private boolean isBookmarked;
        /**
         * Not annotated, but stays null unless detailMainCallback is called.
         */
        private BasicDetailMainCallback detailMainCallback;

        public Builder oid(String oid) {
            this.oid = oid;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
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

        public Builder videoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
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

        public Builder detailMainCallback(BasicDetailMainCallback detailMainCallback) {
            this.detailMainCallback = detailMainCallback;
            return this;
        }

        /**
         * Copies the builder's current values, so changing or reusing the builder afterwards does
         * not affect sections already built.
         */
        public OrganizationDetailMainSection build() {
            return new OrganizationDetailMainSection(this);
        }
    }
}
