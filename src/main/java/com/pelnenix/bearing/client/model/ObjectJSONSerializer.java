/*
 * Converts values parsed by org.json into model objects, recursively: arrays become lists, JSON
 * null becomes null, and a single-key object whose value is itself an object becomes a SyncObject
 * of the class that key names. deserializeJSONObject drives the recursion and modelClassForKey
 * resolves the key to a class. fill walks the inner object's keys and converts each value.
 * setValueForObjectWithColumnName then stores it according to the column's declared type. Nothing
 * is cached; each call works only on its arguments.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns hub JSON into model objects. A JSON object with a single key naming a model class in
 * snake case ({"deleted_item": {...}}) becomes an object of that class whose columns are the
 * inner keys; an array becomes a list of converted items; JSON null becomes null; anything else
 * is returned as it is.
 */
public final class ObjectJSONSerializer {
    private static final String TAG = ObjectJSONSerializer.class.getSimpleName();

    private ObjectJSONSerializer() {
    }

    @Nullable
    public static Object deserializeJSONObject(@Nullable Object value) {
        // Both a Java null and the org.json NULL sentinel map to null, so callers never receive
        // the sentinel.
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // Each element goes through this same method, so nested arrays become nested lists and
            // wrapped models inside arrays become model objects.
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(deserializeJSONObject(array.opt(i)));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            // Only an object with exactly one key can be a wrapper. For example {"deleted_item":
            // {"oid": "x"}} qualifies, while {"oid": "x", "name": "y"} is returned unchanged with
            // its values left as JSON.
            if (json.length() == 1) {
                String key = json.keys().next();
                JSONObject inner = json.optJSONObject(key);
                // The class lookup is skipped when the single value is not an object, so {"count":
                // 3} stays a JSONObject.
                Class<? extends SyncObject> modelClass = (inner != null) ? modelClassForKey(key) : null;
                if (modelClass != null) {
                    // If no instance can be created, control falls through and the wrapper is
                    // returned as plain JSON.
                    SyncObject object = SyncObject.newInstance(modelClass);
                    if (object != null) {
                        fill(object, inner);
                        return object;
                    }
                }
            }
            return json;
        }
        return value;
    }

    @Nullable
    private static Class<? extends SyncObject> modelClassForKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // The key is camelized and its first letter upper-cased with Locale.US, so the result does
        // not vary with the device language. For example, a camelized "deletedItem" is looked up
        // as "DeletedItem". A null result means the wrapper is kept as JSON.
        String camel = com.pelnenix.util.JSONStringUtility.camelizeString(key);
        if (TextUtils.isEmpty(camel)) {
            return null;
        }
        String className = camel.substring(0, 1).toUpperCase(Locale.US) + camel.substring(1);
        return ClassUtility.classWithRelativeString(className);
    }

    private static void fill(SyncObject object, JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each value is converted before it is stored, so a nested wrapper becomes a model
            // object and a nested array becomes a list.
            try {
                setValueForObjectWithColumnName(object, deserializeJSONObject(json.opt(key)), key);
            } catch (RuntimeException e) {
                CCLogger.warn(TAG, "fill", "Couldn't set " + key + " on " + object.getClass().getSimpleName());
            }
        }
    }

    /**
     * Sets a column of a model object from a deserialized JSON value, converted to the column's
     * declared type (dates from hub strings are stored in the UTC database format). Nested
     * objects and lists are stored as JSON text.
     */
    public static void setValueForObjectWithColumnName(Object target, @Nullable Object value, String column) {
        // Non-model targets and a null column are ignored without any signal to the caller.
        if (!(target instanceof SyncObject) || column == null) {
            return;
        }
        SyncObject object = (SyncObject) target;
        if (value == null) {
            object.putNull(column);
            return;
        }
        // The declared type is checked first, and only Date and Boolean columns are coerced; every
        // other column is stored by the runtime type of the value.
        Class<?> type = object.propertyType(column);
        if (Date.class.equals(type)) {
            if (value instanceof Date) {
                object.putUTC(column, (Date) value);
            } else {
                // A non-Date value is parsed as a hub date string in UTC. If parsing fails, the
                // raw text is stored so the value is not lost.
                Date date = SyncDateHelper.getDate(value.toString(), DateFormatterConstants.UTC_TZ);
                if (date != null) {
                    object.putUTC(column, date);
                } else {
                    object.put(column, value.toString());
                }
            }
        } else if (Boolean.class.equals(type)) {
            // Any value, such as a number or string, is turned into a Boolean by
            // SyncObject.toBoolean before storing.
            Boolean bool = SyncObject.toBoolean(value);
            object.put(column, bool);
        } else if (value instanceof Boolean) {
            object.put(column, (Boolean) value);
        } else if (value instanceof Integer) {
            object.put(column, (Integer) value);
        } else if (value instanceof Long) {
            object.put(column, (Long) value);
        } else if (value instanceof Double || value instanceof Float) {
            // Floats are widened to double, so all fractional numbers are stored the same way.
            object.put(column, ((Number) value).doubleValue());
        } else if (value instanceof List) {
            // A list, including one produced from a JSON array, is stored as JSON array text.
            object.put(column, new JSONArray((List<?>) value).toString());
        } else {
            // Anything else, such as a JSONObject that was not a wrapper, is stored as its string
            // form.
            object.put(column, value.toString());
        }
    }
}
