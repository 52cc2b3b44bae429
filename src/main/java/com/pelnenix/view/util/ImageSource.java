/*
 * Resolves the URL of an item's image from an optional asset URL and an optional icon name. A
 * non-empty asset URL is returned as it is. Otherwise the icon name is looked up as a themed image
 * whose "uri" is passed through BucketUtil.parseBucketFlag. Objects are immutable and built with
 * Builder.
 */
package com.pelnenix.view.util;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;

import org.json.JSONObject;

/**
 * Where an item's image comes from: an uploaded asset URL (shown as it is), or else the name of a
 * stock icon: the theme's image of that name, fetched from its URL (drawn in the theme's tint). Built with
 * {@link Builder}.
 */
public class ImageSource {

    @Nullable private final String assetUrl;
    @Nullable private final String iconName;

    private ImageSource(@Nullable String assetUrl, @Nullable String iconName) {
        this.assetUrl = assetUrl;
        this.iconName = iconName;
    }

    /**
     * @return the URL to load: the asset URL when there is one, otherwise the URL of the theme's image
     * for the icon name, or null
     */
    @Nullable
    public String getAssetUrl() {
        // An empty string counts the same as no asset URL.
        if (!TextUtils.isEmpty(assetUrl)) {
            return assetUrl;
        }
        return getIconUrl();
    }

    @Nullable
    public String getIconName() {
        return iconName;
    }

    /**
     * @return true when the image is a stock icon (no asset URL), which takes the theme's tint
     */
    public boolean isTintable() {
        // True only when there is no asset URL and the icon resolved to a URL; this repeats the
        // themed lookup.
        return TextUtils.isEmpty(assetUrl) && getIconUrl() != null;
    }

    @Nullable
    private String getIconUrl() {
        if (TextUtils.isEmpty(iconName)) {
            return null;
        }
        // The themed image is looked up again on each call; nothing is cached.
        JSONObject themedImage = ResourceProxy.getThemedImageJsonForKey(iconName);
        // A missing entry or an empty "uri" gives null.
        if (themedImage != null && !TextUtils.isEmpty(themedImage.optString("uri"))) {
            return BucketUtil.parseBucketFlag(themedImage.optString("uri"));
        }
        return null;
    }

    /**
     * Fields not set stay null. build accepts both being null, and then getAssetUrl returns null
     * and isTintable returns false.
     */
    public static class Builder {
        private String assetUrl;
        private String iconName;

        public Builder assetUrl(@Nullable String assetUrl) {
            this.assetUrl = assetUrl;
            return this;
        }

        public Builder iconName(@Nullable String iconName) {
            this.iconName = iconName;
            return this;
        }

        public ImageSource build() {
            return new ImageSource(assetUrl, iconName);
        }
    }
}
