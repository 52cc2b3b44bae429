/*
 * Presents the rows of a raw query as a JSONArray, converting a row to a JSONObject only when
 * optJSONObject asks for it. The cursor stays open between calls, so close must be called once the
 * array is no longer read.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.SparseIntArray;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryJSONArray extends JSONArray {
    /**
     * Identity map from array index to cursor position, filled once in the constructor. length
     * reports its size, so length keeps that value after close.
     */
    private final SparseIntArray mappedIndexes = new SparseIntArray();
    private Cursor cursor;

    public QueryJSONArray(final String rawQuery, final com.pelnenix.bearing.client.annotation.DBContext.DBContextType dbContextType) {
        cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(rawQuery, dbContextType);
        if (cursor == null) {
            return;
        }
        for (int i = 0; i < cursor.getCount(); i++) {
            mappedIndexes.put(i, i);
        }
    }

    @Override
    public JSONObject optJSONObject(int index) {
        if (cursor == null) {
            return null;
        }

        // Indexes outside 0 to count minus one map to -1 and return null, as does every call after
        // close.
        index = mappedIndexes.get(index,-1);
        if (index == -1) {
            return null;
        }

        cursor.moveToPosition(index);
        ContentValues current = new ContentValues();
        DatabaseQueryHelper.cursorRowToContentValues(cursor, current);

        Set<Map.Entry<String, Object>> entries = current.valueSet();
        Iterator<Map.Entry<String, Object>> iterator = entries.iterator();
        JSONObject jsonObject = new JSONObject();

        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            // Keys are the column names taken from the cursor row, and a value that put rejects
            // leaves that key out of the object.
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                // entries that cannot be stored are skipped
            }
        }
        return jsonObject;
    }

    @Override
    public int length() {
        return mappedIndexes.size();
    }

    public void close() {
        if (cursor != null) {
            cursor.deactivate();
            cursor.close();
        }
        cursor = null;
    }
}
