/*
 * Serves read-only cursors over the attendees table of the event whose database is active. Callers
 * build a URI with getUri and a matching projection with getProjection; query checks the URI
 * against the active event, turns the offset and limit parameters into an SQL limit, and runs the
 * query on the aliased table. Inserts, updates and deletes are accepted but change nothing.
 */
package com.pelnenix.bearing.client.model.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;
import com.pelnenix.util.CCLogger;

import java.util.List;

/**
 * Read-only provider of the active event's attendees:
 * content://com.pelnenix.appxPLqhtIhZu.attendees.provider/&lt;event oid&gt;/attendees, with optional
 * "offset" and "limit" query parameters for paging. The table is aliased "a", so selections and
 * orderings name columns as a.column; {@link #getProjection(String[])} gives the matching
 * projection (with _id).
 */
public class AttendeeContentProvider extends ContentProvider {
    private static final String TAG = AttendeeContentProvider.class.getSimpleName();

    private static final String AUTHORITY = "com.pelnenix.appxPLqhtIhZu.attendees.provider";

    /** The URI of a path (e.g. "attendees") of the selected event. */
    @NonNull
    public static Uri getUri(@NonNull String path) {
        // With no selected event the event segment is empty.
        String eventOid = Event.getSelectedEventOid();
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(eventOid != null ? eventOid : "")
                .appendPath(path)
                .build();
    }

    /** "a.column AS column" for each column, plus "a.pk AS _id". */
    @NonNull
    public static String[] getProjection(@NonNull String[] columns) {
        // Example: {"name"} gives {"a.pk AS _id", "a.name AS name"}; _id comes first because
        // cursor adapters expect that column.
        String[] projection = new String[columns.length + 1];
        projection[0] = "a.pk AS _id";
        for (int i = 0; i < columns.length; i++) {
            projection[i + 1] = "a." + columns[i] + " AS " + columns[i];
        }
        return projection;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        List<String> segments = uri.getPathSegments();
        // Only <event oid>/attendees is served, and the oid must equal the active event database,
        // so a URI built for another event returns null.
        if (segments.size() < 2 || !"attendees".equals(segments.get(1))
                || !segments.get(0).equals(StorageManager.getActiveEventDatabaseOid())) {
            CCLogger.warn(TAG, "query", "unsupported or inactive event uri " + uri);
            return null;
        }
        // The writable database is used only for reading; no database gives a null cursor.
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        if (db == null) {
            return null;
        }
        String limit = null;
        String limitParameter = uri.getQueryParameter("limit");
        // Non-numeric values are ignored, and an offset counts only with a valid limit: limit 20
        // with offset 40 becomes "40,20", SQLite's offset-then-count form.
        if (!TextUtils.isEmpty(limitParameter) && TextUtils.isDigitsOnly(limitParameter)) {
            String offset = uri.getQueryParameter("offset");
            limit = (!TextUtils.isEmpty(offset) && TextUtils.isDigitsOnly(offset)) ? offset + "," + limitParameter : limitParameter;
        }
        try {
            SQLiteQueryBuilderHolder builder = db.getSQLiteQueryBuilder();
            // The alias "a" is what lets the a.column selections, orders and projection resolve.
            builder.setTables("attendees a");
            Cursor cursor = builder.query(projection, selection, selectionArgs, null, null, sortOrder, limit);
            if (cursor != null && getContext() != null) {
                // The query string is cleared so every page of the same URI shares one
                // notification URI.
                cursor.setNotificationUri(getContext().getContentResolver(), uri.buildUpon().clearQuery().build());
            }
            return cursor;
        } catch (SQLiteException | IllegalArgumentException e) {
            CCLogger.error(TAG, "query", "Unable to query attendees", e);
            return null;
        }
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Every URI reports the same directory type, as attendees are the only path served.
        return "vnd.android.cursor.dir/" + AUTHORITY + ".attendees";
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Writes are not supported: inserts return null and updates and deletes report no rows.
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
