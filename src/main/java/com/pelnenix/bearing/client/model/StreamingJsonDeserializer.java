package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the new and updated rows of one synced table of the active event database. The response
 * is a JSON array of rows (each a plain object of column values, or wrapped in a single key), or
 * an object holding that array under the table name (or "rows"). Each row replaces the row with
 * the same oid; keys that are not columns of the table are ignored; nested values are stored as
 * JSON text. All rows are written in one transaction.
 */
public class StreamingJsonDeserializer {

    @NonNull
    private final String tableName;

    public StreamingJsonDeserializer(@NonNull String tableName) {
        this.tableName = tableName;
    }

    @NonNull
    public String getTableName() {
        return tableName;
    }

    public void deserializeAndSaveObjects(String response) throws SyncException, DatabaseException {
        final JSONArray rows;
        try {
            // Malformed JSON is reported as a SyncException naming the table, and nothing is
            // written.
            rows = rowsOf(response);
        } catch (JSONException e) {
            throw new SyncException("Invalid response for table " + tableName, e);
        }
        // Checked before the columns are read, so an empty sync never touches the database.
        if (rows.length() == 0) {
            return;
        }
        final Set<String> columns = columnsOfTable();
        if (columns.isEmpty()) {
            throw new DatabaseException("Unknown table " + tableName);
        }
        boolean success = StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT,
                new DBTransaction() {
                    @Override
                    public boolean runWithDb(@NonNull SQLiteDatabaseHolder db) throws DatabaseException {
                        for (int i = 0; i < rows.length(); i++) {
                            // Elements that are not objects give null from optJSONObject and are
                            // skipped, as are rows with no known column.
                            JSONObject row = unwrap(rows.optJSONObject(i));
                            if (row == null) {
                                continue;
                            }
                            ContentValues values = toContentValues(row, columns);
                            if (values.size() == 0) {
                                continue;
                            }
                            String oid = values.getAsString("oid");
                            // The delete followed by the insert replaces the row by oid; a row
                            // without an oid is always inserted as a new row.
                            if (!TextUtils.isEmpty(oid)) {
                                db.delete(tableName, "oid = ?", new String[]{oid});
                            }
                            if (db.insert(tableName, null, values) == -1) {
                                // A failed insert throws, which stops the loop, so later rows are
                                // not written.
                                throw new DatabaseException("Unable to save a row of " + tableName);
                            }
                            // Called once per row, so a long sync can give way to another thread
                            // waiting for the database.
                            db.yieldIfContendedSafely();
                        }
                        return true;
                    }
                });
        if (!success) {
            throw new DatabaseException("Unable to save the rows of " + tableName);
        }
    }

    /**
     * Accepted shapes are "[...]" as it is, or {"<table>": [...]} or {"rows": [...]}, with the
     * table key tried first. Any other object is treated as a single row. Null or empty text gives
     * an empty array.
     */
    @NonNull
    private JSONArray rowsOf(String response) throws JSONException {
        if (TextUtils.isEmpty(response)) {
            return new JSONArray();
        }
        String trimmed = response.trim();
        if (trimmed.startsWith("[")) {
            return new JSONArray(trimmed);
        }
        JSONObject json = new JSONObject(trimmed);
        JSONArray rows = json.optJSONArray(tableName);
        if (rows == null) {
            rows = json.optJSONArray("rows");
        }
        if (rows == null) {
            rows = new JSONArray().put(json);
        }
        return rows;
    }

    /** {"person": {...}} gives the inner object; a plain row is returned as it is. */
    private static JSONObject unwrap(JSONObject row) {
        // Example: {"person": {"oid": "x"}} gives {"oid": "x"}, while a one-key row whose value is
        // not an object is kept whole.
        if (row != null && row.length() == 1) {
            JSONObject inner = row.optJSONObject(row.keys().next());
            if (inner != null) {
                return inner;
            }
        }
        return row;
    }

    @NonNull
    private Set<String> columnsOfTable() {
        Set<String> columns = new HashSet<>();
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper()
                .cursorForRawQuery("PRAGMA table_info(" + tableName.replace("\"", "") + ")", DBContext.DBContextType.EVENT);
        if (cursor != null) {
            try {
                int nameIndex = cursor.getColumnIndex("name");
                while (cursor.moveToNext()) {
                    columns.add(cursor.getString(nameIndex));
                }
            } finally {
                cursor.close();
            }
        }
        return columns;
    }

    /**
     * The row's values for the table's columns (pk is never taken from the hub).
     */
    @NonNull
    protected ContentValues toContentValues(@NonNull JSONObject row, @NonNull Set<String> columns) {
        ContentValues values = new ContentValues();
        Iterator<String> keys = row.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys the table lacks are dropped, so the insert only ever names existing columns.
            if (!columns.contains(key) || "pk".equals(key)) {
                continue;
            }
            Object value = row.opt(key);
            // JSON null becomes SQL NULL and booleans become 1 or 0. Integer and Long become a
            // long, and other numbers a double. Nested objects and arrays are stored as their JSON
            // text.
            if (value == null || JSONObject.NULL.equals(value)) {
                values.putNull(key);
            } else if (value instanceof Boolean) {
                values.put(key, (Boolean) value ? 1 : 0);
            } else if (value instanceof Integer || value instanceof Long) {
                values.put(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                values.put(key, ((Number) value).doubleValue());
            } else {
                values.put(key, value.toString());
            }
        }
        // A row that doesn't carry updated_by is marked "S" (from the server), but only when the
        // table has that column.
        if (columns.contains("updated_by") && !values.containsKey("updated_by")) {
            values.put("updated_by", "S");
        }
        return values;
    }
}
