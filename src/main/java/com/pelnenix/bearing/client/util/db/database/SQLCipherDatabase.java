/*
 * Wraps a SQLCipher database behind the SQLiteDatabaseHolder interface so callers get one API
 * whether or not a database is present. Each operation forwards to the wrapped instance; most
 * first check it for null and then return a neutral value (false, true for read-only, 0 or null)
 * instead of failing. Write calls choose between a direct SQLCipher call and SQLiteInstrumentation
 * depending on whether the wrapped object is a platform android.database.sqlite.SQLiteDatabase.
 * The query overloads funnel into the nine-argument query, which, like rawQuery and update, logs
 * and swallows some exceptions.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.Nullable;

import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.Arrays;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

@Instrumented
public class SQLCipherDatabase implements SQLiteDatabaseHolder {

    /**
     * May be null; the null checks below turn most calls on a missing database into a no-op or a
     * default result.
     */
    private net.sqlcipher.database.SQLiteDatabase db;

    public SQLCipherDatabase(net.sqlcipher.database.SQLiteDatabase db) {
        this.db = db;
    }

    @Nullable
    @Override
    public SQLiteDatabase get() {
        return db;
    }

    @Override
    public boolean isOpen() {
        return (db != null && db.isOpen());
    }

    @Override
    public boolean isReadOnly() {
        // A null database counts as read-only, so a missing database reads as both closed and not
        // writable.
        return (db == null || db.isReadOnly());
    }

    @Override
    public void close() {
        if (db != null) {
            db.close();
        }
    }

    @Override
    public void execSQL(String sql) {
        if (db != null) {
            // The cast through Object lets the compiler accept a type test between unrelated
            // classes; a platform SQLiteDatabase goes through SQLiteInstrumentation, and anything
            // else calls SQLCipher's execSQL directly.
            if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                db.execSQL(sql);
            } else {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, sql);
            }
        }
    }

    @Override
    public void updatePassword(String newPw) {
        if (db != null) {
            // Changes the database's password through SQLCipher's changePassword; without a
            // database nothing happens.
            db.changePassword(newPw);
        }
    }

    @Override
    public void beginTransaction() {
        if (db != null) {
            db.beginTransaction();
        }
    }

    @Override
    public void setTransactionSuccessful() {
        if (db != null) {
            db.setTransactionSuccessful();
        }
    }

    @Override
    public void endTransaction() {
        if (db != null) {
            db.endTransaction();
        }
    }

    @Override
    public void yieldIfContendedSafely() {
        db.yieldIfContendedSafely();
    }

    @Override
    public boolean inTransaction() {
        return db != null && db.inTransaction();
    }

    @Override
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        if (db != null) {
            if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                return db.insertOrThrow(table, nullColumnHack, values);
            } else {
               return SQLiteInstrumentation.insertOrThrow((android.database.sqlite.SQLiteDatabase) (Object) db, table, nullColumnHack, values);
            }
        } else {
            // With no database nothing is inserted and 0 is returned instead of throwing.
            return 0;
        }
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        if (db != null) {
            if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                return db.delete(table, whereClause, whereArgs);
            } else {
                return SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) db, table, whereClause, whereArgs);
            }
        } else {
            return 0;
        }
    }

    @Override
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {

        // The class extends no platform database, so this test is false and the call forwards to
        // the nine-argument query with distinct false, picking up its null check and error
        // logging.
        if(!((Object) this instanceof android.database.sqlite.SQLiteDatabase)) {
            return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } else {
            return SQLiteInstrumentation.query((android.database.sqlite.SQLiteDatabase) (Object) this, false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
    }

    @Override
    public Cursor query(String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy) {

        if(!((Object) this instanceof android.database.sqlite.SQLiteDatabase)) {
            // Same route as the overload above, with the limit passed as null.
            return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
        } else {
            return SQLiteInstrumentation.query((android.database.sqlite.SQLiteDatabase) (Object) this, false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
        }
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        if (db != null) {
            try {
                return db.rawQuery(sql, selectionArgs);
            } catch (SQLiteException | IllegalStateException e) {
                // SQLiteException and IllegalStateException are logged and turned into a null
                // cursor, the same result as having no database, so callers must null-check.
                CCLogger.error(SQLCipherDatabase.class.getSimpleName(), "rawQuery", "rawQuery failed", e);
                return null;
            }
        }
        return null;
    }

    @Override
    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        try {
            if (db != null) {
                return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            }
        } catch (IllegalArgumentException|IllegalStateException e) {
            // Logs every argument, printing arrays with Arrays.toString and null arrays as null,
            // then returns null like the no-database path; other exceptions, such as
            // SQLiteException, reach the caller.
            CCLogger.error(SQLCipherDatabase.class.getSimpleName(),
                    "query",
                    "Illegal argument or state - "
                            + "distinct = "+ distinct
                                    + ", table = "+table
                                    + ", columns = " + (columns != null ?
                            Arrays.toString(columns) : columns)
                                    + ", selection = "+selection
                                    +", selectionArgs = " + (selectionArgs != null ?
                            Arrays.toString(selectionArgs) : selectionArgs)
                                    + ", groupBy = "+groupBy
                                    + ", having = "+having
                                    + ", orderBy = "+orderBy
                                    + ", limit = "+limit,
                    e);
            return null;
        }
        return null;
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (db != null) {
            try {
                if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                    return db.update(table, values, whereClause, whereArgs);
                } else {
                    return SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) db, table, values, whereClause, whereArgs);
                }

            } catch (SQLiteException e) {
                // Only SQLiteException is caught; after logging it falls through to return 0, the
                // same count as when no row matched or no database exists.
                CCLogger.error(SQLCipherDatabase.class.getSimpleName(), "update", "Error updating database table " + table + ".  Error: ", e);
            }
        }
        return 0;
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        if (db != null) {
            if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                return db.insert(table, nullColumnHack, values);
            } else {
                return SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) db, table, nullColumnHack, values);
            }
        }
        // Unlike update, insert catches nothing, so errors from the call reach the caller; without
        // a database it returns 0.
        return 0;
    }

    @Override
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
        if (db != null) {
            if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                // conflictAlgorithm is passed through unchanged to whichever implementation
                // handles the call.
                return db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
            } else {
                return SQLiteInstrumentation.insertWithOnConflict((android.database.sqlite.SQLiteDatabase) (Object) db, table, nullColumnHack, initialValues, conflictAlgorithm);
            }
        }
        return 0;
    }

    @Override
    public SQLiteQueryBuilderHolder getSQLiteQueryBuilder() {
        // A new builder is created on each call and is given the wrapped database as it is, null
        // included.
        return new SQLCipherQueryBuilder(db);
    }
}
