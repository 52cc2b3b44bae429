/*
 * Compares JSON trees structurally and copies ContentValues into a JSONObject. jsonEquals recurses
 * through objects and arrays, so nested values are compared at every depth with the same null and
 * number rules.
 */
package com.pelnenix.util;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSON helpers: deep equality and ContentValues conversion.
 */
public final class JSONHelper {

    private JSONHelper() {
    }

    /**
     * Deep equality of two JSON values (JSONObject, JSONArray, or leaves). Key order does not
     * matter; numbers compare by value, so 1 equals 1.0; JSONObject.NULL equals null.
     */
    public static boolean jsonEquals(Object first, Object second) {
        // Mapping JSONObject.NULL to null first means a JSON null equals a Java null, and both
        // fall into the same identity and null checks below.
        if (first == JSONObject.NULL) {
            first = null;
        }
        if (second == JSONObject.NULL) {
            second = null;
        }
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        if (first instanceof JSONObject && second instanceof JSONObject) {
            JSONObject a = (JSONObject) first;
            JSONObject b = (JSONObject) second;
            // With equal sizes, finding every key of a in b proves the key sets are the same, so b
            // is never iterated separately.
            if (a.length() != b.length()) {
                return false;
            }
            Iterator<String> keys = a.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!b.has(key) || !jsonEquals(a.opt(key), b.opt(key))) {
                    return false;
                }
            }
            return true;
        }
        if (first instanceof JSONArray && second instanceof JSONArray) {
            JSONArray a = (JSONArray) first;
            JSONArray b = (JSONArray) second;
            if (a.length() != b.length()) {
                return false;
            }
            for (int i = 0; i < a.length(); i++) {
                if (!jsonEquals(a.opt(i), b.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        // Both sides are widened to double. An Integer 1 and a Double 1.0 both become 1.0, so they
        // count as equal.
        if (first instanceof Number && second instanceof Number) {
            return ((Number) first).doubleValue() == ((Number) second).doubleValue();
        }
        // Mixed kinds reach this line. For example, the string "1" and the number 1 are not equal,
        // and neither are an object and an array.
        return first.equals(second);
    }

    /**
     * One JSON property per ContentValues entry; null values become JSONObject.NULL.
     */
    public static JSONObject contentValueToJSONObject(ContentValues values) {
        JSONObject json = new JSONObject();
        if (values == null) {
            return json;
        }
        for (String key : values.keySet()) {
            Object value = values.get(key);
            try {
                // A null value is stored as JSONObject.NULL, because putting Java null into a
                // JSONObject would remove the key instead.
                json.put(key, value == null ? JSONObject.NULL : value);
            } catch (JSONException ignored) {
                // NaN/infinite numbers cannot be stored
            }
        }
        return json;
    }
}
