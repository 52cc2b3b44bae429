/*
 * Describes one theme image, either a bundled default or a theme JSON entry, for the bitmap
 * providers. The getters give the local path and the download URL, exists() tells whether the
 * image can be loaded now, and isTintable() whether the theme colour may be applied. The id and
 * the bundled flag are set afterwards by the caller through setters. The load callbacks keep no
 * state.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

import android.text.TextUtils;

import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.BucketUtil;

import org.json.JSONObject;

import java.io.File;

/**
 * Loadable of a theme image: either an image of the theme JSON ({@code path} of the local copy,
 * {@code uri} to download it from, {@code custom}, optional {@code tintable}) or a bundled asset path
 * (a default image shipped with the app).
 */
public class ThemedLoadable extends BaseLoadable {

    /**
     * Resource id of a bundled image; it stays zero until setId is called, and
     * LocalLoadableProvider treats zero as no resource.
     */
    private int id;
    /**
     * Stays false unless setBundled(true) is called, even after the path constructor.
     */
    private boolean bundled;
    private final String assetPath;
    private final String assetUrl;
    /**
     * "tintable" wins when present; otherwise the value is the negation of "custom". For example,
     * {} gives true, {"custom":true} gives false, and {"custom":true,"tintable":true} gives true.
     */
    private final boolean tintable;

    /**
     * @param path path of a bundled default image
     */
    public ThemedLoadable(String path) {
        this.assetPath = path;
        this.assetUrl = null;
        this.tintable = false;
    }

    /**
     * @param image the theme's image JSON
     */
    public ThemedLoadable(JSONObject image) {
        String path = image.optString("path", null);
        // The JSON path is relative and is made absolute here; a missing or empty path leaves
        // null, so exists() is false.
        this.assetPath = TextUtils.isEmpty(path) ? null : FilesystemUtil.getFullLocalPathFor(path);
        String uri = image.optString("uri", null);
        this.assetUrl = TextUtils.isEmpty(uri) ? null : BucketUtil.parseBucketFlag(uri);
        // Custom images are drawn as they are; the bundled look-alikes take the theme's tint.
        this.tintable = image.optBoolean("tintable", !image.optBoolean("custom", false));
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setBundled(boolean bundled) {
        this.bundled = bundled;
    }

    @Override
    public boolean isBundled() {
        return bundled;
    }

    @Override
    public String getAssetPath() {
        return assetPath;
    }

    @Override
    public String getAssetUrl() {
        return assetUrl;
    }

    /**
     * A bundled image exists when it has a path; a theme image when its local copy is on disk.
     */
    @Override
    public boolean exists() {
        if (TextUtils.isEmpty(assetPath)) {
            return false;
        }
        // For bundled images the path may name an asset rather than a file, so the disk is not
        // checked.
        return bundled || new File(assetPath).exists();
    }

    @Override
    public boolean isIcon() {
        return false;
    }

    @Override
    public boolean isTintable() {
        return tintable;
    }

    @Override
    public void didStartLoad(boolean isAsync) {
        // nothing to track
    }

    @Override
    public void didFinishLoad(boolean isAsync) {
        // nothing to track
    }

    @Override
    public void didFailLoad(boolean isAsync) {
        // nothing to track
    }
}
