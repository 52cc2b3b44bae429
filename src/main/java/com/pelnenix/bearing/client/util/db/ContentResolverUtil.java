/*
 * Applies an update to the active event database through the shared query helper. It accepts a
 * where clause with or without a leading "where", strips that word first, and turns any runtime
 * failure into a logged 0.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;

import java.util.Locale;

/**
 * Writes made by the sync to its own bookkeeping rows of the active event database.
 */
public final class ContentResolverUtil {
    private static final String TAG = ContentResolverUtil.class.getSimpleName();

    private ContentResolverUtil() {
    }

    /**
     * Updates the rows of a synced table that match the where clause (a leading "where" is
     * allowed) with the values. Returns the number of rows changed (0 on error).
     */
    public static int rowChangedInSyncedTables(String table, String where, ContentValues values, String[] whereArgs) {
        if (TextUtils.isEmpty(table) || values == null) {
            return 0;
        }
        // Trimming first lets "  WHERE oid = ?" be recognised. Locale.US keeps the lowercasing
        // independent of the device language, so "WHERE oid = ?" becomes "oid = ?".
        String clause = (where == null) ? null : where.trim();
        if (clause != null && clause.toLowerCase(Locale.US).startsWith("where ")) {
            clause = clause.substring(6).trim();
        }
        try {
            return StorageManager.getInstance().getDatabaseQueryHelper()
                    .update(DBContext.DBContextType.EVENT, table, values, clause, whereArgs);
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "rowChangedInSyncedTables", "Error updating " + table + ": " + e.getLocalizedMessage(), e);
            return 0;
        }
    }
}
