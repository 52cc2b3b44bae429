package com.pelnenix.bearing.client.util.resource.loadable;

import android.text.TextUtils;

import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.DrawableTintingUtil;

import java.io.File;

/**
 * base for creating loadables. ie classes that implements ILoadable. This
 * is added to look like an abstract class as it also can implement functionality that
 * would be similar for all loadable objects.
 * <p/>
 */
public abstract class BaseLoadable implements ILoadable {

    private static final String TAG = BaseLoadable.class.getSimpleName();

    private int themedTintColor = DrawableTintingUtil.MIDDLE_GRAY;
    private boolean isTinted = false;
    private boolean isFallback = false;

    /**
     * Force invalidates an asset. This deletes it from disk if a local path is set and the file exists.
     */
    public void invalidate() {
        // A null or empty path means there is no local file, so there is nothing to delete.
        if (TextUtils.isEmpty(getAssetPath())) {
            return;
        }
        File icon = new File(getAssetPath());
        if (icon.exists()) {
            CCLogger.verbose(TAG, "invalidate: ", "deleted icon at " + getAssetPath());
            // A failed delete is only logged as a warning; the caller gets no signal.
            if (!icon.delete()) {
                String errorMsg = String.format("Failed to delete asset at path %s", getAssetPath());
                CCLogger.warn(TAG, "invalidate", errorMsg);
            }
        }
    }

    @Override
    public String toString() {
        String result = "{path=" + getAssetPath() + " url=" + getAssetUrl() + "}";
        return getClass() + " " + result;
    }

    /**
     * Returns the directory part including the trailing slash, e.g. "a/b/c.png" gives "a/b/"; a
     * path with no slash gives "".
     */
    public String getAssetBasePath() {
        String assetPath = getAssetPath();
        if (assetPath == null) {
            return null;
        }

        int found = assetPath.lastIndexOf("/");

        if (found >= 0) {
            return assetPath.substring(0, found + 1);
        } else {
            return "";
        }
    }

    public String getAssetName() {
        String assetPath = this.getAssetPath();
        if (assetPath == null) {
            return null;
        }
        // A path of only whitespace gives "", though the later steps work on the untrimmed path.
        String s = assetPath.trim();
        if ("".equals(s)) {
            return "";
        }
        String basePath = this.getAssetBasePath();
        // A path ending in a slash, e.g. "a/b/", has nothing after its base path and gives "".
        if (assetPath.length() > basePath.length()) {
            return assetPath.substring(basePath.length());
        } else {
            return "";
        }
    }

    /**
     * Returns color to tint if tintable.
     * <p/>
     */
    @Override
    public int getThemedTintColor() {
        return themedTintColor;
    }

    /**
     * Setting any color, even the default, marks this loadable as tinted, and nothing here clears
     * the flag.
     */
    @Override
    public void setThemedTintColor(int themedTintColor) {
        this.isTinted = true;
        this.themedTintColor = themedTintColor;
    }

    public boolean isFallback() {
        return isFallback;
    }

    public void setIsFallback(boolean isFallback) {
        this.isFallback = isFallback;
    }

    /**
     * Returns true if this loadable will be tinted once processed.
     */
    @Override
    public boolean isTinted() {
        return this.isTinted;
    }

    /**
     * Returns true is this loadable has the potential to be tinted, false otherwise.
     * <p/>
     */
    @Override
    public boolean isTintable() {
        // Subclasses must override this to take part in tinting; the processors only tint when it
        // is true.
        return false;
    }
}
