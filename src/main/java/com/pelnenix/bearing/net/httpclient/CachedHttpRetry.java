/*
 * Persists HTTP requests as rows through a content provider, scoped by an event OID, so they can
 * be read back and re-sent later. cacheRequest flattens a request into ContentValues: method, URL,
 * JSON body and context as text, an optional callback class name, and a freshly generated row oid.
 * save inserts those values under the event's URI. entries rebuilds one object per stored row, and
 * the HttpRequestDetails getters read straight from those values, parsing JSON on each call.
 * delete removes a single row by its oid within the same event URI.
 */
package com.pelnenix.bearing.net.httpclient;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.OidGenerator;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Helper" class used to cache old HTTP calls. Enables the ability to
 * re-issue old HTTP calls at a later time.
 */
@Instrumented
public final class CachedHttpRetry implements HttpRequestDetails
{
    private static final String TAG = "CachedHttpRetry";

    /**
     * Returns one object per row under the event's URI, in cursor order; a null cursor or a cursor
     * with zero rows gives an empty, immutable list.
     */
    @WorkerThread
    public static @NonNull List<CachedHttpRetry> entries(@NonNull final Context context, @NonNull final String eventOid)
    {
        final Uri uri = HttpRetryContentProvider.getUri(eventOid).build();
        final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                final List<CachedHttpRetry> result = new ArrayList<>(cursor.getCount());
                do {
                    final ContentValues cv = new ContentValues();
                    // Each row goes into its own ContentValues, so the column names become the
                    // keys the getters read.
                    DatabaseUtils.cursorRowToContentValues(cursor, cv);
                    result.add(new CachedHttpRetry(eventOid, cv));
                }
                while (cursor.moveToNext());
                return result;
            }
        } finally {
            // The cursor is closed in the finally block even when building an entry throws, and
            // also on the empty path.
            if (cursor != null) {
                cursor.close();
            }
        }

        return Collections.emptyList();
    }

    /** Caches the HTTP request. */
    @WorkerThread
    public static void cacheRequest(@NonNull final Context context, final String eventOid, @NonNull final HttpRequest request, @Nullable final Class<? extends HttpDispatch.Callback> callback)
    {
        // Only the fully qualified class name is stored; a null callback leaves the column absent,
        // as does an empty name (see the isEmpty check below).
        final String callbackName = callback != null ? callback.getName() : null;
        new CachedHttpRetry(eventOid, request, callbackName).save(context);
    }

    private ContentValues contentValues;
    /** The event OID scope for this cached HTTP request. */
    private final String eventOid;

    private CachedHttpRetry(@NonNull final String eventOid, @NonNull final ContentValues contentValues)
    {
        this.eventOid = eventOid;
        this.contentValues = contentValues;
    }

    /**
     * Every newly created request gets a generated oid, which is what delete later matches on;
     * rows loaded by entries keep the oid read from the table.
     */
    private CachedHttpRetry(@NonNull final String eventOid)
    {
        this(eventOid, new ContentValues());
        contentValues.put("oid", OidGenerator.generateOidString());
    }

    private CachedHttpRetry(@NonNull final String eventOid, @NonNull final HttpRequestDetails request, @Nullable final String callbackName)
    {
        // Chaining through the oid constructor sets the oid before any request field is added.
        this(eventOid);
        contentValues.put("httpMethod", request.httpMethod());
        contentValues.put("url", request.url());
        final JSONObject body = request.body();
        // A null body or context leaves its key absent, so body() and context() later return null
        // for it.
        if (body != null) {
            contentValues.put("body", body instanceof JSONObject ? JSONObjectInstrumentation.toString(body) :body.toString() );
        }
        final JSONObject httpContext = request.context();
        if (httpContext != null) {
            contentValues.put("context", httpContext instanceof JSONObject ? JSONObjectInstrumentation.toString(httpContext) : httpContext.toString());
        }
        if (!TextUtils.isEmpty(callbackName)) {
            contentValues.put("callbackClassName", callbackName);
        }
    }


    @Override
    public int httpMethod() {
        return contentValues.getAsInteger("httpMethod");
    }

    @Override
    public @NonNull
    String url() {
        return contentValues.getAsString("url");
    }

    @Override
    public @Nullable
    JSONObject body() {
        return getAsJSONObject("body");
    }

    @Override
    public @Nullable
    JSONObject context() {
        return getAsJSONObject("context");
    }

    /**
     * The stored text is parsed on every call, so each call returns a new JSONObject. Malformed
     * JSON is logged and returns null, the same result as a missing key.
     */
    private @Nullable JSONObject getAsJSONObject(String key) {
        try {
            String jsonString = contentValues.getAsString(key);
            if (jsonString != null) {
                return new JSONObject(jsonString);
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "getAsJSONObject", "Error decoding JSON for " + key, e);
        }

        return null;
    }

    public @Nullable String oid() {
        return contentValues.getAsString("oid");
    }

    public @Nullable String callbackClassName() {
        return contentValues.getAsString("callbackClassName");
    }

    private String eventOid() {
        return eventOid;
    }

    @WorkerThread
    public void save(@NonNull final Context context)
    {
        // The row is inserted under the event-scoped URI with the oid assigned at construction.
        final Uri uri = getUri(eventOid());
        context.getContentResolver().insert(uri, contentValues);
    }

    @WorkerThread
    public void delete(@NonNull final Context context)
    {
        final Uri uri = getUri(eventOid());
        // Only the row whose oid column equals this entry's oid is deleted, and only within this
        // event's URI.
        context.getContentResolver().delete(uri, "oid = ?", new String[] { oid() });
    }

    private static Uri getUri(@NonNull String eventOid)
    {
        return HttpRetryContentProvider.getUri(eventOid).build();
    }
}
