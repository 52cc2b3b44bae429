package com.pelnenix.bearing.client.eventdirectory.event.cache;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object designed to temporarly hold partial event info during download/migration process for UI to read.
 */
@Instrumented
public class EventCache  {

    /**
     * Callback run while the cache map's lock is held; it must not keep the map after returning.
     */
    interface UsingCacheForResult<T> {
        T withCache(Map<String, JSONObject> cache);
    }

    public interface UsingCache {
        void withCache(Map<String, JSONObject> cache);
    }

    /**
     * Insertion order is kept, so the saved JSON and any iteration follow the order events were
     * added.
     */
    private final Map<String, JSONObject> hiddenCache = Collections.synchronizedMap(new LinkedHashMap<>());
    private static EventCache instance = null;
    private boolean isDirty = false;

    private EventCache() {
        restoreCache();
    }

    /**
     * Synchronized so only one instance restores from storage.
     */
    public static synchronized EventCache getInstance() {
        if (instance == null) instance = new EventCache();

        return instance;
    }

    /**
     * (!!SYNCHRONIZED) Within a synchronized scope, returns {@code T} from {@code UsingCacheForResult#withCache(Map<String, JSONObject>)}
     * to avoid potential synchronization issues while using cache in both direct/indirect manner.
     *
     * @param userForResult UsingCacheForResult, that is called with the cache
     */
    <T> T useCacheForResult(@NonNull UsingCacheForResult<T> userForResult) {
        // Locks the map itself so that work inside the callback plus the map's own synchronized
        // calls share one lock.
        synchronized (this.hiddenCache) {
            // When dirty, stored entries are merged back in over the current ones; nothing is
            // cleared first.
            if (isDirty) {
                restoreCache();
                isDirty = false;
            }

            return userForResult.withCache(hiddenCache);
        }
    }

    /**
     * (!!SYNCHRONIZED) Within a synchronized scope, calls UsingCache#withCache(Map<String, JSONObject>)}
     * to avoid potential synchronization issues while using cache in both direct/indirect manner.
     *
     * @param using UsingCache, that is called with the cache
     */
    void useCache(@NonNull UsingCache using) {
        // Reuses the result form so both paths take the same lock and dirty check.
        this.useCacheForResult(cache -> {
            using.withCache(cache);
            return null;
        });
    }

    /**
     * (!!SYNCHRONIZED) Within a synchronized scope, calls UsingCache#withCache(Map<String, JSONObject>)}
     * to avoid potential synchronization issues while using cache in both direct/indirect manner.
     *
     * @param using UsingCache, that is then called first, followed by save
     */
    public void updateCache(@NonNull UsingCache using) {
        // Save takes the lock again after the update releases it, so another update may run in
        // between.
        useCache(using);
        save();
    }

    /**
     * Retrieves cached events from persistent storage
     */
    private void restoreCache() {
        JSONObject settingsJSON = (JSONObject) SettingsHelper
                .settingJSONForName("cachedDownloadInfo", DBContext.DBContextType.APP);
        if (settingsJSON != null) {
            for (Iterator<String> iterator = settingsJSON.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                JSONObject eventJSON = settingsJSON.optJSONObject(key);
                if (eventJSON != null) {
                    hiddenCache.put(key, eventJSON);
                }
            }
        }
    }

    /**
     * Save to persistent storage the contents of memory-cached events
     */
    protected void save() {
        // Serialised inside the lock so the snapshot written under "cachedDownloadInfo" is
        // consistent.
        this.useCache(cache -> SettingsHelper.saveAppSettingValueForName(JSONObjectInstrumentation.toString(new JSONObject(cache)),
                "cachedDownloadInfo"));
    }

    /**
     * Add an event along with a flag for the appropriate file
     *
     * @param event The JSON of the event to be cached, must contain `oid`
     * @param flag  the flag for the cached event
     * @return The cached event
     */
    @NonNull
    public JSONObject addEventToCache(@NonNull JSONObject event, @Nullable String flag) {
        try {
            // A null flag removes the "flag" key from the JSON rather than storing null.
            event.put("flag", flag);
        } catch (JSONException e) {
        }

        // Without an "oid" the key is "", so such events all overwrite one entry.
        final String eventOid = event.optString("oid");

        this.updateCache(cache -> {
            JSONObject updatedCache = cache.put(eventOid, event);
        });

        return event;
    }

    /**
     * Remove an event by the oid
     *
     * @param eventOid the event oid to remove
     */
    public void removeEventFromCache(@Nullable String eventOid) {
        if (eventOid == null) {
            return;
        }

        this.updateCache(cache -> {
            JSONObject removedCachedEvent = cache.remove(eventOid);
        });
    }

    /**
     * Get a cached event by the oid
     *
     * @param eventOid The oid of the event which cache is requested
     * @return the cached event, can be null if no cache was present
     */
    @Nullable
    public JSONObject getCachedEvent(@Nullable String eventOid) {
        // Null or empty oids return null without taking the lock.
        return !TextUtils.isEmpty(eventOid)
                ? this.useCacheForResult(cache -> cache.get(eventOid))
                : null;
    }

}
