/*
 * Base ContentProvider that runs query, insert, update and delete against one table, named by the
 * subclass, in the currently active event database. The first path segment of each Uri is the
 * event oid, and getWritableDatabase returns a database only when it matches the active event
 * database; otherwise the operation does no database work. Writes notify observers of the Uri
 * through notifyChange. applyBatch runs a batch in one transaction with those notifications muted
 * and sends a single notification for the first operation's Uri at the end.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteException;

@Instrumented
public abstract class EventBasedContentProvider extends ContentProvider {
    private static final String TAG = EventBasedContentProvider.class.getSimpleName();

    /**
     * False only while applyBatch runs, so the per-operation notifyChange calls inside a batch are
     * skipped.
     */
    private boolean notificationsAllowed;

    protected static Uri.Builder getUri(String authority, String eventOid, String path) {
        return new Uri.Builder().scheme("content").authority(authority).appendPath(eventOid).appendPath(path);
    }

    @Override
    public boolean onCreate() {
        notificationsAllowed = true;
        return true;
    }

    /**
     * Handles modifications only to the current event database.
     */

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            // The writable database serves reads too; a Uri for another event gives a null cursor.
            SQLiteDatabaseHolder database = getWritableDatabase(uri);
            if (database != null) {
                SQLiteQueryBuilderHolder builder = database.getSQLiteQueryBuilder();
                builder.setTables(getTableName());

                cursor = builder.query(projection, selection, selectionArgs, null, null, sortOrder);

                if (cursor != null && getContext() != null) {
                    // Registering the Uri lets the cursor's observers hear the notifyChange calls
                    // made by the write methods.
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
            }
        } catch (SQLiteException e) {
            // The error is logged and the method returns the cursor as it stands, null if the
            // query did not complete.
            CCLogger.error(TAG, "query", "Can not access target table.", e);
        }
        return cursor;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        SQLiteDatabaseHolder db = getWritableDatabase(uri);
        long result;
        if (db != null) {
            String tableName = getTableName();
            if (!((Object) db instanceof SQLiteDatabase)) {
                // CONFLICT_REPLACE makes an insert that clashes with a unique key replace the
                // existing row; a platform SQLiteDatabase goes through SQLiteInstrumentation, any
                // other holder through its own method.
                result = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } else {
                result = SQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase) (Object) db, tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }

            // check to ensure we were able to write to the database
            if (result != -1) {
                notifyChange(uri);
            }
        }

        // Appends the row's oid column value, read from values, to the given Uri.
        return Uri.withAppendedPath(uri, values.getAsString(getOidColumn()));
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        SQLiteDatabaseHolder db = getWritableDatabase(uri);
        if (db != null) {
            // Subclasses may rewrite the selection from the Uri before the delete.
            selection = whereClauseForUri(uri, selection);
            String tableName = getTableName();
            if (!((Object) db instanceof SQLiteDatabase)) {
                result = db.delete(tableName, selection, selectionArgs);
            } else {
                result = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) db, tableName, selection, selectionArgs);
            }

            // Observers are notified even when no row matched.
            notifyChange(uri);
        }

        return result;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result = 0;
        SQLiteDatabaseHolder db = getWritableDatabase(uri);
        if (db != null) {
            selection = whereClauseForUri(uri, selection);
            String tableName = getTableName();
            if (!((Object) db instanceof SQLiteDatabase)) {
                result = db.update(tableName, values, selection, selectionArgs);
            } else {
                result = SQLiteInstrumentation.update((SQLiteDatabase) (Object) db, tableName, values, selection, selectionArgs);
            }

            notifyChange(uri);
        }
        return result;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    /**
     * Handles the transaction for database operations.
     * Uri should be passed to this method so that the target database namespace can be found.
     * Also stops notification calls from being sent while the transaction is being completed (transaction speedup)
     */

    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)throws OperationApplicationException {
        ContentProviderResult[] results = null;
        // Muted before any operation runs, so each insert, update or delete in the batch skips its
        // own notification; a batch of 50 inserts sends one notification instead of 50.
        notificationsAllowed = false;

        if (operations.size() > 0) {
            // Every operation uses the database chosen by the first operation's Uri.
            SQLiteDatabaseHolder db = getWritableDatabase(operations.get(0).getUri());
            if (db != null) {
                db.beginTransaction();

                try {
                    // If any operation throws, setTransactionSuccessful is skipped, endTransaction
                    // rolls the whole batch back, and the exception propagates with no
                    // notification sent.
                    results = super.applyBatch(operations);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    notificationsAllowed = true;
                }
                // Sent after the flag is restored in finally, since notifyChange would drop it
                // while muted.
                notifyChange(operations.get(0).getUri());
            }
        }

        // Also restores the flag when the batch is empty or no database was found; those cases
        // apply nothing and return an empty array.
        notificationsAllowed = true;
        return results == null ? new ContentProviderResult[0] : results;

    }

    /**
     * Checks to see if contentProvider is allowed to send notifications and then tell the contentResolver to notifyChange
     */

    protected void notifyChange(@NonNull Uri uri) {
        if (getContext() != null && notificationsAllowed) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Replace the default formatting for the whereClause with your own for the event based table in use.
     */

    protected String whereClauseForUri(Uri uri, String where) throws IllegalArgumentException {
        // The default keeps the selection as given.
        return where;
    }

    protected SQLiteDatabaseHolder getWritableDatabase(@NonNull Uri uri) {
        SQLiteDatabaseHolder database = null;
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() > 0) {
            String eventOid = pathSegments.get(0);
            if (eventOid.equals(StorageManager.getActiveEventDatabaseOid())) {
                database = StorageManager.getInstance().getWritableDatabase();
            } else {
                CCLogger.warn(TAG, "getWritableDatabase", "unable to get database for event: " + eventOid
                        + "\n current event database is for event: " + StorageManager.getActiveEventDatabaseOid());
            }

        } else {
            CCLogger.error(TAG, "getWritableDatabase", "expected Uri with event in path segments");
        }
        return database;
    }

    public abstract String getTableName();

    public abstract String getOidColumn();
}
