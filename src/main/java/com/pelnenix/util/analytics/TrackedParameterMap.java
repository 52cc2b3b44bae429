/*
 * Collects one action's properties in insertion order and turns them into a JSONObject: each key
 * becomes its display text and each value passes through toJSONValue, which maps null to
 * JSONObject.NULL, enums to their toString() text and collections to JSONArrays, recursing into
 * elements.
 */
package com.pelnenix.util.analytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties of one tracked action, keyed by parameter type. {@link #toJSON()} gives the
 * JSON sent to the tracker: keys and enum values become their display strings.
 */
public class TrackedParameterMap extends LinkedHashMap<TrackedParameterType, Object> {

    public TrackedParameterMap() {
        super();
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        for (Map.Entry<TrackedParameterType, Object> entry : entrySet()) {
            // LinkedHashMap accepts a null key, but it has no property name, so it is skipped.
            if (entry.getKey() == null) {
                continue;
            }
            try {
                json.put(entry.getKey().toString(), toJSONValue(entry.getValue()));
            } catch (JSONException ignored) {
                // a value JSON cannot hold (NaN) is left out
            }
        }
        return json;
    }

    private static Object toJSONValue(Object value) {
        if (value == null) {
            // JSONObject.NULL keeps the key in the output with a JSON null; putting a plain null
            // would remove the key instead.
            return JSONObject.NULL;
        }
        if (value instanceof Enum) {
            return value.toString();
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJSONValue(item));
            }
            return array;
        }
        // Other values, including numbers, strings and booleans, go to JSONObject unchanged.
        return value;
    }
}
