/*
 * Loads the event theme JSON lazily and keeps it until clear resets both the JSON and the
 * inherited caches.
 */
package com.pelnenix.bearing.client.util.resource;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.model.Theme;

import org.json.JSONObject;

/**
 * Theme context of the open event: its theme JSON is the event theme ({@link Theme#getThemeAsJson()}),
 * read when first needed and again after {@link #clear()} (an event or theme change).
 */
public class EventThemeContext extends ThemeContext {

    private JSONObject themeJson;
    /**
     * A separate flag, so a null result from Theme is kept too and not read again on every call.
     */
    private boolean loaded;

    @Nullable
    @Override
    public synchronized JSONObject getProxyResourceCache() {
        if (!loaded) {
            themeJson = Theme.getThemeAsJson();
            loaded = true;
        }
        return themeJson;
    }

    @Override
    public synchronized void clear() {
        super.clear();
        themeJson = null;
        loaded = false;
    }
}
