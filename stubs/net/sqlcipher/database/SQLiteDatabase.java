// Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher). Its native engine is
// built for Android ABIs only and does not load on the host JVM (Robolectric), so this class hands
// all work to Android's own SQLite (android.database.sqlite.SQLiteDatabase). Databases are NOT
// encrypted: the password is accepted and kept, and cipher PRAGMAs (run by key hooks) are ignored.
// Android SQLite errors are rethrown as the matching SQLCipher exceptions.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;
    public static final int NO_LOCALIZED_COLLATORS = android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS;
    public static final int CONFLICT_NONE = android.database.sqlite.SQLiteDatabase.CONFLICT_NONE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;

    /** Cursor factories are accepted for API compatibility; cursors always come from Android SQLite. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;
    private String password;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db, String password) {
        this.db = db;
        this.password = password;
    }

    /** Nothing to load: Android's SQLite is always there. */
    public static synchronized void loadLibs(Context context) {
    }

    /** An in-memory database. */
    public static SQLiteDatabase create(CursorFactory factory, String password) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.create(null), password);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return openDatabase(path, password, factory, flags, null);
    }

    /**
     * Opens (read-write unless OPEN_READONLY is set) the file at path; the hook's preKey/postKey run
     * where SQLCipher would apply the key.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags,
                                              SQLiteDatabaseHook hook) {
        SQLiteDatabase database;
        try {
            database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags), password);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
        try {
            if (hook != null) {
                hook.preKey(database);
            }
            // Reading the schema is what fails first on a wrong key or a file that is not a database.
            database.db.rawQuery("SELECT count(*) FROM sqlite_master", null).close();
            if (hook != null) {
                hook.postKey(database);
            }
        } catch (RuntimeException e) {
            database.db.close();
            throw e instanceof android.database.sqlite.SQLiteException
                    ? translate((android.database.sqlite.SQLiteException) e) : e;
        }
        return database;
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return openDatabase(path, password, factory, OPEN_READWRITE | CREATE_IF_NECESSARY, null);
    }

    /** The Android database doing the work. */
    public android.database.sqlite.SQLiteDatabase getAndroidDatabase() {
        // SQLCipher's SQLiteDatabase has no such accessor; SQLiteQueryBuilder here uses it to run
        // its queries on the Android database.
        return db;
    }

    public String getPath() {
        return db.getPath();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    public void close() {
        db.close();
    }

    /** Records the new key (the file itself stays unencrypted). */
    public void changePassword(String newPassword) {
        if (!db.isOpen()) {
            throw new SQLiteException("database not open");
        }
        password = newPassword;
    }

    public void execSQL(String sql) {
        // cipher PRAGMAs have no meaning for plain SQLite (and some would fail on it)
        if (isCipherPragma(sql)) {
            return;
        }
        try {
            db.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        if (isCipherPragma(sql)) {
            return;
        }
        try {
            db.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public void rawExecSQL(String sql) {
        execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return db.rawQuery(sql, selectionArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        try {
            return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.insertOrThrow(table, nullColumnHack, values);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        try {
            return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return db.replace(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            db.endTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public boolean yieldIfContendedSafely() {
        return db.yieldIfContendedSafely();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    private static boolean isCipherPragma(String sql) {
        if (sql == null) {
            return false;
        }
        String normalized = sql.trim().toLowerCase(java.util.Locale.US);
        return normalized.startsWith("pragma cipher") || normalized.startsWith("pragma key")
                || normalized.startsWith("pragma rekey") || normalized.startsWith("pragma kdf_iter");
    }

    /** The SQLCipher exception matching an Android SQLite one. */
    static SQLiteException translate(android.database.sqlite.SQLiteException e) {
        if (e instanceof android.database.sqlite.SQLiteDatabaseCorruptException) {
            return new SQLiteDatabaseCorruptException(e.getMessage(), e);
        }
        if (e instanceof android.database.sqlite.SQLiteDiskIOException) {
            return new SQLiteDiskIOException(e.getMessage(), e);
        }
        return new SQLiteException(e.getMessage(), e);
    }
}
