/*
 * Maps two URI patterns, the events collection and a single event by oid, onto the events table of
 * the APP database through StorageManager's query helper. Every operation first rejects unmatched
 * URIs. For a single-event URI, the oid from the last path segment is appended to the caller's
 * selection and arguments. Queries register the URI for change notification, and inserts, updates
 * and deletes notify it only when rows were affected.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;

/**
 * Content provider over the app database (events catalogue). URIs:
 * content://com.pelnenix.appxPLqhtIhZu.app.provider/events and .../events/&lt;event oid&gt;.
 * Every change notifies the URI it was made on (and so the events list URI).
 */
public class AppContentProvider extends ContentProvider {
    private static final String TAG = AppContentProvider.class.getSimpleName();

    private static final String AUTHORITY = "com.pelnenix.appxPLqhtIhZu.app.provider";
    private static final String EVENTS_TABLE = "events";

    private static final int EVENTS = 1;
    private static final int EVENT = 2;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "events", EVENTS);
        // The wildcard matches exactly one path segment, so .../events/abc is EVENT and
        // .../events/abc/x matches nothing.
        URI_MATCHER.addURI(AUTHORITY, "events/*", EVENT);
    }

    public static Uri getEventsUri() {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("events").build();
    }

    /**
     * The URI of one event row; null without an event or oid.
     */
    public static Uri getEventUri(@Nullable Event event) {
        if (event == null || TextUtils.isEmpty(event.getOid())) {
            return null;
        }
        return getEventsUri().buildUpon().appendPath(event.getOid()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The selection for the URI: the given one, and for an event URI also its oid.
     */
    private static String selectionFor(Uri uri, String selection) {
        if (URI_MATCHER.match(uri) == EVENT) {
            // Wrapping the caller's selection in parentheses stops an OR inside it from escaping
            // the oid condition; "a = ? OR b = ?" becomes "(a = ? OR b = ?) AND oid = ?".
            return TextUtils.isEmpty(selection) ? "oid = ?" : "(" + selection + ") AND oid = ?";
        }
        return selection;
    }

    /**
     * The arguments for {@link #selectionFor}: for an event URI its oid is added last.
     */
    private static String[] argsFor(Uri uri, String[] selectionArgs) {
        if (URI_MATCHER.match(uri) == EVENT) {
            int count = (selectionArgs != null) ? selectionArgs.length : 0;
            String[] args = new String[count + 1];
            if (count > 0) {
                System.arraycopy(selectionArgs, 0, args, 0, count);
            }
            // The oid goes last to line up with the trailing placeholder from selectionFor, so
            // args ["x"] on .../events/abc become ["x", "abc"]. Both helpers must match the URI
            // the same way, or the placeholder and argument counts differ.
            args[count] = uri.getLastPathSegment();
            return args;
        }
        return selectionArgs;
    }

    private static void checkUri(Uri uri) {
        // Unknown URIs fail with IllegalArgumentException before any database work.
        if (URI_MATCHER.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        checkUri(uri);
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(DBContext.DBContextType.APP,
                EVENTS_TABLE, projection, selectionFor(uri, selection), argsFor(uri, selectionArgs), null, null, sortOrder);
        if (cursor != null && getContext() != null) {
            // Ties the cursor to this URI, so observers of its content are told when notifyChange
            // is called for it.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Gives the directory type for the collection and the item type for one event; unknown
        // URIs get null here rather than an exception.
        switch (URI_MATCHER.match(uri)) {
            case EVENTS:
                return "vnd.android.cursor.dir/" + AUTHORITY + ".events";
            case EVENT:
                return "vnd.android.cursor.item/" + AUTHORITY + ".events";
            default:
                return null;
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        checkUri(uri);
        long rowId;
        try {
            rowId = StorageManager.getInstance().getDatabaseQueryHelper()
                    .insertOrThrow(DBContext.DBContextType.APP, EVENTS_TABLE, null, values);
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "insert", "Error inserting into events: " + e.getLocalizedMessage(), e);
            return null;
        }
        // A non-positive row id is treated as no insert and gets no notification.
        if (rowId <= 0) {
            return null;
        }
        notifyChange(uri);
        String oid = (values != null) ? values.getAsString("oid") : null;
        // With an oid in the values, the returned URI has the same shape as getEventUri; otherwise
        // the row id is appended instead.
        return (oid != null) ? getEventsUri().buildUpon().appendPath(oid).build() : ContentUris.withAppendedId(getEventsUri(), rowId);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        checkUri(uri);
        int rows = StorageManager.getInstance().getDatabaseQueryHelper()
                .delete(DBContext.DBContextType.APP, EVENTS_TABLE, selectionFor(uri, selection), argsFor(uri, selectionArgs));
        if (rows > 0) {
            notifyChange(uri);
        }
        return rows;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        checkUri(uri);
        int rows = StorageManager.getInstance().getDatabaseQueryHelper()
                .update(DBContext.DBContextType.APP, EVENTS_TABLE, values, selectionFor(uri, selection), argsFor(uri, selectionArgs));
        if (rows > 0) {
            notifyChange(uri);
        }
        return rows;
    }

    private void notifyChange(Uri uri) {
        // getContext() is null until the provider is attached, and in that case the notification
        // is skipped.
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
