// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing), not served: the
// description of one indexed deep link.
package com.google.firebase.appindexing;

/**
 * Here Indexable is a final class with stored fields and getters. The library's Indexable is an
 * interface that declares no getters, so these accessors exist only in this stub.
 */
public final class Indexable {
    private final String name;
    private final String url;
    private final String description;
    private final String image;
    private final boolean worksOffline;

    private Indexable(Builder builder) {
        this.name = builder.name;
        this.url = builder.url;
        this.description = builder.description;
        this.image = builder.image;
        this.worksOffline = builder.metadata != null && builder.metadata.worksOffline;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public boolean worksOffline() {
        return worksOffline;
    }

    public static class Builder {
        private String name;
        private String url;
        private String description;
        private String image;
        private Metadata.Builder metadata;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setImage(String image) {
            this.image = image;
            return this;
        }

        public Builder setMetadata(Metadata.Builder metadata) {
            this.metadata = metadata;
            return this;
        }

        /** @throws IllegalStateException without a name or URL, as the library does */
        public Indexable build() {
            if (name == null || url == null) {
                throw new IllegalStateException("Indexable needs a name and a url");
            }
            return new Indexable(this);
        }
    }

    public interface Metadata {
        class Builder {
            private boolean worksOffline;

            public Builder setWorksOffline(boolean worksOffline) {
                this.worksOffline = worksOffline;
                return this;
            }
        }
    }
}
