package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the user's own rows across a replacement of the event database (big sync): saveUserData
 * reads them from the active event database before the file is replaced, restoreUserData writes
 * them into the new one. Between the two, databaseRecopyNeeded() is true.
 */
public class DataMigrationManager {
    private static final String TAG = DataMigrationManager.class.getSimpleName();

    /** Event tables that hold the user's own data. */
    static final String[] USER_TABLES = {
            "bookmarks", "compass_items", "ratings", "reminders", "schedule_items",
            "schedule_item_invitees", "contacts", "notifications", "event_settings",
            "feed_items", "message_history"
    };

    private static volatile DataMigrationManager instance;

    private Map<String, List<ContentValues>> savedRows;
    private DBContext.DBContextType savedContext;

    private DataMigrationManager() {
    }

    public static synchronized DataMigrationManager getInstance() {
        if (instance == null) {
            instance = new DataMigrationManager();
        }
        return instance;
    }

    /**
     * True while user data has been saved and not yet written back.
     */
    public synchronized boolean databaseRecopyNeeded() {
        return savedRows != null;
    }

    /**
     * Reads every row of the user tables of the database into memory.
     */
    public synchronized void saveUserData(@NonNull DBContext.DBContextType contextType) {
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        Map<String, List<ContentValues>> rows = new LinkedHashMap<>();
        for (String table : USER_TABLES) {
            if (!helper.isTableExists(table, contextType)) {
                continue;
            }
            List<ContentValues> tableRows = new ArrayList<>();
            Cursor cursor = helper.query(contextType, table, null, null, null, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        ContentValues row = new ContentValues();
                        DatabaseQueryHelper.cursorRowToContentValues(cursor, row);
                        tableRows.add(row);
                    }
                } finally {
                    cursor.close();
                }
            }
            rows.put(table, tableRows);
        }
        savedRows = rows;
        savedContext = contextType;
    }

    /**
     * Writes the saved rows into the (new) database, replacing rows with the same oid, and
     * forgets them.
     */
    public synchronized void restoreUserData() {
        if (savedRows == null) {
            return;
        }
        final Map<String, List<ContentValues>> rows = savedRows;
        final DBContext.DBContextType contextType = savedContext;
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        boolean success = helper.executeInTransaction(contextType, new DBTransaction() {
            @Override
            public boolean runWithDb(@NonNull com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder db) {
                for (Map.Entry<String, List<ContentValues>> entry : rows.entrySet()) {
                    String table = entry.getKey();
                    if (entry.getValue().isEmpty()) {
                        continue;
                    }
                    boolean hasOid = entry.getValue().get(0).containsKey("oid");
                    for (ContentValues row : entry.getValue()) {
                        ContentValues values = new ContentValues(row);
                        values.remove("pk");
                        String oid = values.getAsString("oid");
                        if (hasOid && oid != null) {
                            db.delete(table, "oid = ?", new String[]{oid});
                        }
                        if (db.insert(table, null, values) == -1) {
                            CCLogger.error(TAG, "restoreUserData", "Unable to restore a row of " + table + " into the new database");
                        }
                    }
                }
                return true;
            }
        });
        if (!success) {
            CCLogger.error(TAG, "restoreUserData", "Unable to restore user data into the new database");
        }
        savedRows = null;
        savedContext = null;
    }
}
