/*
 * Thread-safe map from list position to a parsed JSON item, bounded by capacity. The map keeps
 * insertion order, and removeEldestEntry drops the oldest entry once a put pushes the size past
 * capacity.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small cache of parsed list items keyed by list position; once full, the entry added first is
 * dropped.
 */
public class IndexedQueue {

    private final int capacity;
    private final LinkedHashMap<Integer, JSONObject> items;

    public IndexedQueue(int capacity) {
        this.capacity = capacity;
        this.items = new LinkedHashMap<Integer, JSONObject>(capacity + 1, 1f, false) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, JSONObject> eldest) {
                return size() > IndexedQueue.this.capacity;
            }
        };
    }

    @Nullable
    public synchronized JSONObject get(int position) {
        return items.get(position);
    }

    public synchronized void add(int position, @Nullable JSONObject item) {
        // Null items are skipped. Re-adding a position replaces its item but keeps its original
        // place in the eviction order.
        if (item != null) {
            items.put(position, item);
        }
    }

    public synchronized void clear() {
        items.clear();
    }
}
