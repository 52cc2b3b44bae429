/*
 * Immutable holder for the values a page detail header shows, assembled through the nested
 * Builder.
 */
package com.pelnenix.bearing.client.model;

import androidx.annotation.Nullable;

/**
 * What the main section of a page's detail screen shows.
 */
public class PageDetailMainSection {

    private final String name;
    private final String description;
    private final String imageUrl;

    private PageDetailMainSection(Builder builder) {
        this.name = builder.name;
        this.description = builder.description;
        this.imageUrl = builder.imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Chained setters that return the builder. Fields never set stay null, and build copies the
     * current values, so the builder can be reused.
     */
    public static class Builder {
        private String name;
        private String description;
        private String imageUrl;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public PageDetailMainSection build() {
            return new PageDetailMainSection(this);
        }
    }
}
