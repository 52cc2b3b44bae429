/*
 * Engine-neutral builder: callers set tables, projection, where text and distinctness, then call
 * query, which runs against the database the builder came from. The shorter query omits the limit.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.database.Cursor;

import java.util.Map;

/**
 * A query builder bound to one open database (see {@link SQLiteDatabaseHolder#getSQLiteQueryBuilder()}).
 */
public interface SQLiteQueryBuilderHolder {

    void setTables(String inTables);

    void setProjectionMap(Map<String, String> columnMap);

    void appendWhere(CharSequence inWhere);

    void setDistinct(boolean distinct);

    Cursor query(String[] projectionIn, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder);

    Cursor query(String[] projectionIn, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit);
}
