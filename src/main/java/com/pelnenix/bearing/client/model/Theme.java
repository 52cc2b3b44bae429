/*
 * Keeps the event theme as parsed JSON, read from a string column on the first themes row, with
 * the packaged theme.json file as fallback. getThemeAsJson loads it once through loadThemeJson and
 * then hands every caller the same cached object. refreshCachedThemeJson reloads it, so it must
 * run after the stored column changes for readers to see the new value. Both methods hold one
 * lock, so loads never overlap.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event's theme (table themes, column theme_json): {"theme": {"images": {...}, "colors": {...}}}.
 * Without a stored row, the theme.json shipped in the event's asset package is used. The parsed
 * JSON is cached until {@link #refreshCachedThemeJson()}.
 */
@DatabaseTable(tableName = "themes")
public class Theme extends SyncObject {
    private static final String TAG = Theme.class.getSimpleName();
    static final String THEME_JSON = "theme_json";

    /**
     * Guards cachedThemeJson and cacheLoaded together, so a reader never sees the flag set before
     * the value is stored.
     */
    private static final Object CACHE_LOCK = new Object();
    private static JSONObject cachedThemeJson;
    /**
     * Kept apart from the value because a load may yield null; the flag stops a missing or invalid
     * theme from being reloaded on every call.
     */
    private static boolean cacheLoaded = false;

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put(THEME_JSON, String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getColThemeJson() {
        return getAsString(THEME_JSON);
    }

    public void setColThemeJson(String json) {
        put(THEME_JSON, json);
    }

    /**
     * The stored theme of the active event, or a new (unsaved) one.
     */
    @NonNull
    public static Theme getEventTheme() {
        List<Theme> themes = SyncObject.allObjectsOfClass(Theme.class);
        return themes.isEmpty() ? new Theme() : themes.get(0);
    }

    @Nullable
    public static JSONObject getThemeAsJson() {
        synchronized (CACHE_LOCK) {
            if (!cacheLoaded) {
                cachedThemeJson = loadThemeJson();
                cacheLoaded = true;
            }
            return cachedThemeJson;
        }
    }

    public static void refreshCachedThemeJson() {
        synchronized (CACHE_LOCK) {
            cachedThemeJson = loadThemeJson();
            cacheLoaded = true;
        }
    }

    @Nullable
    private static JSONObject loadThemeJson() {
        String text = null;
        // A failure reading the stored row is logged and treated like an empty column, so the
        // packaged file is still tried.
        try {
            text = getEventTheme().getColThemeJson();
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "loadThemeJson", "Unable to read the stored theme: " + e.getLocalizedMessage());
        }
        // A null or empty stored value selects the asset file, not just a missing row.
        if (TextUtils.isEmpty(text)) {
            text = readFile(new File(FileManager.getEventAssetAbsolutePath(), "theme.json"));
        }
        // This null, like the one for invalid JSON below, is what getThemeAsJson caches until the
        // next refresh.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            CCLogger.error(TAG, "loadThemeJson", "Invalid theme JSON", e);
            return null;
        }
    }

    @Nullable
    private static String readFile(File file) {
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length at open time; read may return fewer bytes
            // per call, so the loop fills it in pieces until it is full or the stream ends.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            int read;
            while (offset < data.length && (read = in.read(data, offset, data.length - offset)) > 0) {
                offset += read;
            }
            // Decodes only the bytes actually read, so a file that shrank after length() gives the
            // shorter text rather than trailing zero bytes.
            return new String(data, 0, offset, StandardCharsets.UTF_8);
        } catch (IOException e) {
            CCLogger.error(TAG, "readFile", "Unable to read " + file, e);
            return null;
        }
    }
}
