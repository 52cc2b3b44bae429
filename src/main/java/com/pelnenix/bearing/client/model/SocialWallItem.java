/*
 * Maps one social wall JSON item onto ContentValues, column by column, inside the constructor, so
 * the object is ready to insert as soon as it exists. getContentValues hands out that same live
 * store.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * One post of the social wall (table socialwall_items) built from the hub's JSON item: id
 * becomes oid; plain values are stored as they are, nested objects as JSON text.
 */
public class SocialWallItem {

    private final ContentValues values = new ContentValues();

    public SocialWallItem(@NonNull JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            // Only the key id is renamed; every other key is used unchanged as the column name.
            String column = "id".equals(key) ? "oid" : key;
            if (value == null || JSONObject.NULL.equals(value)) {
                values.putNull(column);
            } else if (value instanceof Boolean) {
                // Booleans become 1 or 0 and whole numbers a long. Other numbers become a double.
                // Strings, nested objects and arrays go in as their text.
                values.put(column, (Boolean) value ? 1 : 0);
            } else if (value instanceof Integer || value instanceof Long) {
                values.put(column, ((Number) value).longValue());
            } else if (value instanceof Number) {
                values.put(column, ((Number) value).doubleValue());
            } else {
                values.put(column, value.toString());
            }
        }
        // Unless the item has its own json key, the whole item is also kept as text in the json
        // column.
        if (!values.containsKey("json")) {
            values.put("json", json.toString());
        }
    }

    public String getOid() {
        return values.getAsString("oid");
    }

    @NonNull
    public ContentValues getContentValues() {
        // Returns the internal store itself, so changes made by the caller show up in this item.
        return values;
    }
}
