/*
 * Declares every database operation the rest of the app needs, with the names and parameters of
 * SQLiteDatabase. Callers such as the query helper work against this type and reach the engine
 * only through get(). Builders come from getSQLiteQueryBuilder, so query building stays behind the
 * interface too.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The app's view of an open database connection. Hides the engine (SQLCipher) from the rest of
 * the app; {@link SQLCipherDatabase} is the implementation.
 */
public interface SQLiteDatabaseHolder {

    /** The wrapped engine connection (may be null when none is open). */
    net.sqlcipher.database.SQLiteDatabase get();

    boolean isOpen();

    boolean isReadOnly();

    void close();

    void execSQL(String sql);

    void updatePassword(String newPw);

    /**
     * Transactions follow the usual order: beginTransaction, then the work, then
     * setTransactionSuccessful if it should commit. endTransaction is always called, and it
     * commits or rolls back.
     */
    void beginTransaction();

    void setTransactionSuccessful();

    void endTransaction();

    void yieldIfContendedSafely();

    boolean inTransaction();

    long insert(String table, String nullColumnHack, ContentValues values);

    long insertOrThrow(String table, String nullColumnHack, ContentValues values);

    long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm);

    int delete(String table, String whereClause, String[] whereArgs);

    int update(String table, ContentValues values, String whereClause, String[] whereArgs);

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy);

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

    Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

    Cursor rawQuery(String sql, String[] selectionArgs);

    /**
     * Returns a builder bound to this connection.
     */
    SQLiteQueryBuilderHolder getSQLiteQueryBuilder();
}
