/*
 * Holds the values a speaker detail header shows, assembled through the nested Builder. Name, job
 * title, organization and image are fixed at build time. The note and bookmark flags and the
 * callback can change later, so the screen can update in place. No value is validated or required.
 */
package com.pelnenix.bearing.client.model;

import androidx.annotation.Nullable;
import com.pelnenix.bearing.client.eventguide.detail.adapter.BasicDetailMainCallback;

/**
 * What the main section of a speaker's detail page shows, and its note / bookmark state.
 */
public class PersonDetailMainSection {

    private final String name;
    private final String jobTitle;
    private final String organization;
    private final String imageUrl;
    /**
     * Mutable state, changed only through the setters below.
     */
    private boolean hasNote;
    private boolean isBookmarked;
    /**
     * Null unless the builder or setDetailMainCallback supplied one, so callers must check before
     * use.
     */
    @Nullable private BasicDetailMainCallback detailMainCallback;

    private PersonDetailMainSection(Builder builder) {
        this.name = builder.name;
        this.jobTitle = builder.jobTitle;
        this.organization = builder.organization;
        this.imageUrl = builder.imageUrl;
        this.hasNote = builder.hasNote;
        this.isBookmarked = builder.isBookmarked;
        this.detailMainCallback = builder.detailMainCallback;
    }

    public String getName() {
        return name;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getOrganization() {
        return organization;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean hasNote() {
        return hasNote;
    }

    /**
     * Updates only this in-memory flag; nothing is saved.
     */
    public void setHasNote(boolean hasNote) {
        this.hasNote = hasNote;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    /**
     * Updates only this in-memory flag; nothing is saved.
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
     * Chained setters that return the builder. Unset strings stay null and flags stay false, and
     * repeated calls keep the last value.
     */
    public static class Builder {
        private String name;
        private String jobTitle;
        private String organization;
        private String imageUrl;
        private boolean hasNote;
        private boolean isBookmarked;
        private BasicDetailMainCallback detailMainCallback;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder jobTitle(String jobTitle) {
            this.jobTitle = jobTitle;
            return this;
        }

        public Builder organization(String organization) {
            this.organization = organization;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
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
         * Copies the current builder values into a new section, so later builder changes do not
         * reach it.
         */
        public PersonDetailMainSection build() {
            return new PersonDetailMainSection(this);
        }
    }
}
