/*
 * Adapts SQLCipher's SQLiteQueryBuilder to the app's builder interface. The setters only shape the
 * wrapped builder's state, and the query calls run it against the connection captured at
 * construction. One instance therefore describes queries on one database.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.database.Cursor;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * {@link SQLiteQueryBuilderHolder} over SQLCipher's query builder and the connection it was made for.
 * With no connection, queries return null.
 */
public class SQLCipherQueryBuilder implements SQLiteQueryBuilderHolder {

    private final SQLiteDatabase db;
    /**
     * One builder per instance. Tables, projection map, where text and the distinct flag
     * accumulate here across calls, so reusing an instance carries earlier settings into later
     * queries.
     */
    private final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

    public SQLCipherQueryBuilder(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public void setTables(String inTables) {
        builder.setTables(inTables);
    }

    @Override
    public void setProjectionMap(Map<String, String> columnMap) {
        builder.setProjectionMap(columnMap);
    }

    @Override
    public void appendWhere(CharSequence inWhere) {
        builder.appendWhere(inWhere);
    }

    @Override
    public void setDistinct(boolean distinct) {
        builder.setDistinct(distinct);
    }

    @Override
    public Cursor query(String[] projectionIn, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder) {
        // The same query with no LIMIT.
        return query(projectionIn, selection, selectionArgs, groupBy, having, sortOrder, null);
    }

    @Override
    public Cursor query(String[] projectionIn, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
        if (db == null) {
            return null;
        }
        return builder.query(db, projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }
}
