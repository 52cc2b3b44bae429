/*
 * Routes every read and write to a database picked by context type. It locks that database's mutex
 * for the length of the call and returns a neutral value when nothing is open. The static helpers
 * build LIKE clauses with escaped wildcards and copy cursor rows into ContentValues, which
 * resultsForQuery and DataMigrationManager reuse. executeInTransaction holds the mutex across a
 * whole DBTransaction, so other calls through this helper on the same database wait until it
 * commits or rolls back.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Query/insert/update/delete on the app database or the active event database, chosen by
 * {@link DBContextType} (or by a {@link DBContext} for a given event). Every call runs under the
 * database's mutex from {@link StorageManager#getMutexObject}. With no open database, reads
 * return null (or an empty result) and writes return 0.
 */
public class DatabaseQueryHelper {
    private static final String TAG = DatabaseQueryHelper.class.getSimpleName();

    /** LIKE with an escape character, see {@link #getBoundedLikeValue(String)}. */
    private static final String BOUNDED_LIKE = " LIKE ? ESCAPE '\\'";
    /** The same, bound to the first argument, so one value can be used several times. */
    private static final String SINGLE_BOUNDED_LIKE = " LIKE ?1 ESCAPE '\\'";

    public DatabaseQueryHelper() {
    }

    // *********************************************************
    // Static helpers
    // ---------------------------------------------------------

    /**
     * Copies the current cursor row into values: integers as Long, reals as Double, blobs as
     * byte[], text as String, nulls as null.
     */
    public static void cursorRowToContentValues(Cursor cursor, ContentValues values) {
        // Columns are read by index, so the names array and the getType/getLong indexes stay
        // aligned. If a column name appears twice in the result, only the last value is kept,
        // because ContentValues is keyed by name.
        String[] columns = cursor.getColumnNames();
        for (int i = 0; i < columns.length; i++) {
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    values.putNull(columns[i]);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(columns[i], cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(columns[i], cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(columns[i], cursor.getBlob(i));
                    break;
                // Covers FIELD_TYPE_STRING and any other type code, read as text.
                default:
                    values.put(columns[i], cursor.getString(i));
                    break;
            }
        }
    }

    /** " LIKE ? ESCAPE '\'" to append to a column name. */
    public static String getBoundedLikeStatement() {
        return BOUNDED_LIKE;
    }

    /** " LIKE ?1 ESCAPE '\'": every use binds the first argument. */
    public static String getSingleBoundedLikeStatement() {
        return SINGLE_BOUNDED_LIKE;
    }

    /**
     * "%term%" with the LIKE wildcards of the term escaped, so "50%_off" matches literally.
     */
    public static String getBoundedLikeValue(@Nullable String term) {
        if (term == null) {
            term = "";
        }
        // Backslash is escaped first so the escapes added for % and _ are not doubled: "50%_off"
        // becomes "%50\%\_off%". A null term becomes "%%", which matches any non-null value.
        String escaped = term.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return "%" + escaped + "%";
    }

    // *********************************************************
    // Database access
    // ---------------------------------------------------------

    @Nullable
    private SQLiteDatabaseHolder db(DBContextType type) {
        // A null type falls back to the active event database.
        return StorageManager.getInstance().getWritableDatabaseForDBContext(type == null ? DBContextType.EVENT : type);
    }

    @Nullable
    private SQLiteDatabaseHolder db(DBContext context) {
        return StorageManager.getInstance().getWritableDatabaseForDBContext(context);
    }

    private static Object mutex(DBContextType type) {
        return StorageManager.getMutexObject(type);
    }

    @Nullable
    public Cursor cursorForRawQuery(String sql, DBContextType type) {
        return cursorForRawQuery(sql, type, (String[]) null);
    }

    @Nullable
    public Cursor cursorForRawQuery(String sql, DBContextType type, @Nullable String[] args) {
        // The caller owns the returned cursor and must close it.
        synchronized (mutex(type)) {
            SQLiteDatabaseHolder db = db(type);
            if (db == null) {
                return null;
            }
            return db.rawQuery(sql, args);
        }
    }

    /** Raw query on the active event database. */
    @Nullable
    public Cursor cursorForRawQuery(String sql, @Nullable String[] args) {
        // An empty argument array is passed on as null, the same as no arguments.
        return cursorForRawQuery(sql, DBContextType.EVENT, (args != null && args.length > 0) ? args : null);
    }

    /** Raw query on the active event database with one argument. */
    @Nullable
    public Cursor cursorForRawQuery(String sql, String arg) {
        return cursorForRawQuery(sql, DBContextType.EVENT, new String[]{arg});
    }

    @Nullable
    public Cursor cursorForQuery(String table, String[] columns, String selection, String[] selectionArgs,
                                 String groupBy, String having, String orderBy, DBContextType type) {
        return query(type, table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    @Nullable
    public Cursor query(DBContextType type, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return query(type, false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    @Nullable
    public Cursor query(DBContextType type, boolean distinct, String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        synchronized (mutex(type)) {
            SQLiteDatabaseHolder db = db(type);
            if (db == null) {
                return null;
            }
            return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
    }

    public long insert(DBContextType type, String table, String nullColumnHack, ContentValues values) {
        synchronized (mutex(type)) {
            SQLiteDatabaseHolder db = db(type);
            // Returns 0 when no database is open; otherwise it returns whatever the connection's
            // insert returns.
            return (db == null) ? 0 : db.insert(table, nullColumnHack, values);
        }
    }

    public long insertOrThrow(DBContextType type, String table, String nullColumnHack, ContentValues values) {
        synchronized (mutex(type)) {
            SQLiteDatabaseHolder db = db(type);
            return (db == null) ? 0 : db.insertOrThrow(table, nullColumnHack, values);
        }
    }

    public long insertWithOnConflict(DBContextType type, String table, String nullColumnHack, ContentValues values,
                                     int conflictAlgorithm) throws DatabaseException {
        synchronized (mutex(type)) {
            SQLiteDatabaseHolder db = db(type);
            if (db == null) {
                // Unlike the other writes, a missing database is an error here. Engine failures
                // are rethrown as DatabaseException with the cause kept.
                throw new DatabaseException("No database open for " + type);
            }
            try {
                return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
            } catch (RuntimeException e) {
                throw new DatabaseException("insert into " + table + " failed", e);
            }
        }
    }

    public int update(DBContextType type, String table, ContentValues values, String whereClause, String[] whereArgs) {
        synchronized (mutex(type)) {
            SQLiteDatabaseHolder db = db(type);
            return (db == null) ? 0 : db.update(table, values, whereClause, whereArgs);
        }
    }

    /** Update in the database of the given context (e.g. an event other than the active one). */
    public int update(DBContext context, String table, ContentValues values, String whereClause, String[] whereArgs) {
        // StorageManager takes the mutexes itself for a context (event first, then app).
        SQLiteDatabaseHolder db = db(context);
        return (db == null) ? 0 : db.update(table, values, whereClause, whereArgs);
    }

    public int delete(DBContextType type, String table, String whereClause, String[] whereArgs) {
        synchronized (mutex(type)) {
            SQLiteDatabaseHolder db = db(type);
            return (db == null) ? 0 : db.delete(table, whereClause, whereArgs);
        }
    }

    public int deleteAll(DBContextType type, String table) {
        // A null where clause and null arguments delete every row of the table; the count comes
        // back as for delete.
        return delete(type, table, null, null);
    }

    /** Runs a statement on the active event database. */
    public void execSQL(String sql) {
        execSQL(sql, DBContextType.EVENT);
    }

    public void execSQL(String sql, DBContextType type) {
        synchronized (mutex(type)) {
            SQLiteDatabaseHolder db = db(type);
            // With no open database the statement is skipped without any signal.
            if (db != null) {
                db.execSQL(sql);
            }
        }
    }

    public boolean isTableExists(String table, DBContextType type) {
        // Views count as well as tables. The name is bound as an argument, so it needs no quoting.
        Cursor cursor = cursorForRawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type IN ('table','view') AND name = ?",
                type, new String[]{table});
        if (cursor == null) {
            return false;
        }
        try {
            // False when the query gives no row or a zero count; the cursor is closed either way.
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /** Every row of a raw query on the active event database. */
    @NonNull
    public List<ContentValues> resultsForQuery(String sql) {
        // Never null: no database and no rows both give an empty list.
        List<ContentValues> results = new ArrayList<>();
        Cursor cursor = cursorForRawQuery(sql, DBContextType.EVENT);
        if (cursor == null) {
            return results;
        }
        try {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                cursorRowToContentValues(cursor, row);
                results.add(row);
            }
        } finally {
            cursor.close();
        }
        return results;
    }

    /** Rows of a raw query on the active event database as a lazily built JSON array (close it). */
    public QueryJSONArray jsonResultsForQuery(String sql) {
        return new QueryJSONArray(sql, DBContextType.EVENT);
    }

    /**
     * Runs the work in one transaction of the database; commits only when it returns true.
     * Returns false when there is no database or the work failed.
     */
    public boolean executeInTransaction(DBContextType type, DBTransaction transaction) {
        // The mutex is held across begin, work and end, so no other helper call on this database
        // runs in the middle of the transaction.
        synchronized (mutex(type)) {
            SQLiteDatabaseHolder db = db(type);
            if (db == null) {
                return false;
            }
            boolean success = false;
            db.beginTransaction();
            try {
                success = transaction.runWithDb(db);
                // Only a true result marks success. A false result leaves the transaction
                // unmarked, so endTransaction rolls it back.
                if (success) {
                    db.setTransactionSuccessful();
                }
            } catch (RuntimeException e) {
                // Any RuntimeException from the work is logged and reported as false.
                // endTransaction still runs in finally and rolls back.
                CCLogger.error(TAG, "executeInTransaction", "transaction failed: " + e.getLocalizedMessage(), e);
                success = false;
            } finally {
                db.endTransaction();
            }
            return success;
        }
    }
}
