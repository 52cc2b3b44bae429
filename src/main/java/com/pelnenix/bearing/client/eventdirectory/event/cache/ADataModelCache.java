/*
 * Keeps one JSON value in memory, reading it lazily from a setting on first access and writing it
 * back only when save is called. The subclass chooses the storage (app or event settings), the key
 * and the empty value. The empty value's class also tells restore whether to parse an array or an
 * object.
 */
package com.pelnenix.bearing.client.eventdirectory.event.cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON value (JSONObject or JSONArray) kept under {@link #getCacheKey()} in the settings of the
 * app database or of the open event's database ({@link #getDBContext()}), so it outlives the
 * process. Subclasses change it with {@link #setCache(Object)} and store it with {@link #save()}.
 */
public abstract class ADataModelCache<T> {
    private static final String TAG = ADataModelCache.class.getSimpleName();

    @Nullable
    private T cache;

    protected abstract DBContext.DBContextType getDBContext();

    /** An empty value of the cache. */
    protected abstract T newCache();

    /** The name of the setting the cache is stored under. */
    protected abstract String getCacheKey();

    /**
     * @return the cache, read from its setting the first time (an empty one when none is stored)
     */
    @NonNull
    protected T getCache() {
        // A null field means not yet read, so after setCache(null) the next call reads the setting
        // again. If save ran in between, the setting is gone and a fresh empty value comes back.
        if (cache == null) {
            cache = restore();
        }
        return cache;
    }

    protected void setCache(@Nullable T cache) {
        this.cache = cache;
    }

    /**
     * Stores the cache in its setting.
     */
    protected void save() {
        // A null cache deletes the setting instead of storing text. Any DBContext other than APP
        // goes to the event settings.
        String value = cache != null ? cache.toString() : null;
        if (getDBContext() == DBContext.DBContextType.APP) {
            if (value == null) {
                AppSetting.deleteSettingForName(getCacheKey());
            } else {
                AppSetting.saveSettingValueForName(value, getCacheKey());
            }
        } else {
            if (value == null) {
                EventSetting.deleteSettingForName(getCacheKey());
            } else {
                EventSetting.saveSettingValueForName(value, getCacheKey());
            }
        }
    }

    @NonNull
    @SuppressWarnings("unchecked")
    private T restore() {
        T empty = newCache();
        String value = getDBContext() == DBContext.DBContextType.APP
                ? AppSetting.settingValueForName(getCacheKey())
                : EventSetting.settingValueForName(getCacheKey());
        if (value == null || value.isEmpty()) {
            return empty;
        }
        try {
            // Only JSONArray and JSONObject empty values lead to parsing; for any other type the
            // stored text is ignored and the empty value is returned.
            if (empty instanceof JSONArray) {
                return (T) new JSONArray(value);
            }
            if (empty instanceof JSONObject) {
                return (T) new JSONObject(value);
            }
        } catch (JSONException e) {
            // Unreadable text is logged and replaced by the empty value, so a later save
            // overwrites the unreadable setting.
            CCLogger.warn(TAG, "Unreadable cache " + getCacheKey() + ": " + e.getMessage());
        }
        return empty;
    }
}
