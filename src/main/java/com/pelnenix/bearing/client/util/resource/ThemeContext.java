/*
 * Holds per-theme caches that callers fill and read directly through the getters. clear empties
 * both caches, and a subclass overrides getProxyResourceCache to supply theme JSON.
 */
package com.pelnenix.bearing.client.util.resource;

import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

import org.json.JSONObject;

/**
 * Caches of a theme as {@link ResourceProxy} uses them: loadables by drawable id and colours by
 * colour id (0 = not cached). The plain context has no theme JSON (app-level resources read app
 * settings instead); {@link EventThemeContext} holds the event's theme.
 */
public class ThemeContext {

    private final SparseArray<ILoadable> drawableCache = new SparseArray<>();
    /**
     * SparseIntArray returns 0 for a missing key, which is why 0 means not cached; a real colour
     * value of 0 cannot be told apart from a miss.
     */
    private final SparseIntArray colorCache = new SparseIntArray();

    public SparseArray<ILoadable> getDrawableCache() {
        return drawableCache;
    }

    public SparseIntArray getColorCache() {
        return colorCache;
    }

    /**
     * @return the theme JSON ({@code {"theme":{"images":{…},"colors":{…}}}}), or null when there is none
     */
    @Nullable
    public JSONObject getProxyResourceCache() {
        return null;
    }

    /**
     * Forgets every cached loadable and colour, so the next lookups read the current theme.
     */
    public synchronized void clear() {
        // Synchronized on this context, as EventThemeContext's methods are, so a clear does not
        // interleave with a theme load.
        drawableCache.clear();
        colorCache.clear();
    }
}
