/*
 * Runs a LIKE search over the full_text_search table in an AsyncTaskLoader and returns the cursor
 * as the loader's result. The query and table filter are set on the handler and copied into a new
 * SearchLoader by onCreateLoader. They are written to the parcel after the base state, so the
 * handler survives recreation. The loader keeps its last cursor to redeliver on restart and closes
 * it when it is replaced or reset. navigationUrlForCursor turns a result row into a detail URL.
 */
package com.pelnenix.bearing.client.eventguide.search;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseLoaderHandler;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Loader handler for the full text search: searches the event's full_text_search rows for the
 * query (optionally limited to one entity table) and hands the cursor to its callback. The cursor
 * columns are _id, entity_table_name, entity_record_oid and title, in that order.
 */
public class FullTextSearchLoaderHandler extends BaseLoaderHandler {

    private static final String TAG = FullTextSearchLoaderHandler.class.getSimpleName();

    private String query;
    private String filter;

    public FullTextSearchLoaderHandler(@Nullable FTSCallback callback) {
        super(null, callback);
    }

    public FullTextSearchLoaderHandler(@Nullable Context context, @Nullable FTSCallback callback) {
        super(context, callback);
    }

    /**
     * Reads query, then filter, after the base class state, in the order writeToParcel writes
     * them.
     */
    protected FullTextSearchLoaderHandler(Parcel in) {
        super(in);
        query = in.readString();
        filter = in.readString();
    }

    @Nullable
    public String getQuery() {
        return query;
    }

    /**
     * Only stored. A loader already created keeps the query it copied, so a new value takes effect
     * when onCreateLoader runs again.
     */
    public void setQuery(@Nullable String query) {
        this.query = query;
    }

    /**
     * Limits results to one base entity table; null searches every table.
     */
    public void setFilter(@Nullable String baseTable) {
        this.filter = baseTable;
    }

    @Nullable
    public String getFilter() {
        return filter;
    }

    @Override
    public int getLoaderID() {
        return R.id.cc_full_text_search_loader;
    }

    @NonNull
    @Override
    public Loader<Object> onCreateLoader(int id, @Nullable Bundle args) {
        // Copies query and filter into the loader as they are at this moment.
        return new SearchLoader(getContext(), query, filter);
    }

    /**
     * @return the nx:// detail URL for the row the cursor is on, or null without table or oid
     */
    @Nullable
    public static String navigationUrlForCursor(@Nullable Cursor cursor) {
        // Returns null unless the cursor is open and positioned on a row.
        if (cursor == null || cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return null;
        }
        int tableIndex = cursor.getColumnIndex("entity_table_name");
        int oidIndex = cursor.getColumnIndex("entity_record_oid");
        // Without the named columns, positions 1 and 2 are used, matching the column order of the
        // SearchLoader query.
        String table = tableIndex >= 0 ? cursor.getString(tableIndex) : cursor.getString(1);
        String oid = oidIndex >= 0 ? cursor.getString(oidIndex) : cursor.getString(2);
        if (TextUtils.isEmpty(table) || TextUtils.isEmpty(oid)) {
            return null;
        }
        return new Uri.Builder().scheme("nx").authority("detail")
                .appendQueryParameter("tableName", table)
                .appendQueryParameter("oid", oid)
                .build().toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(query);
        dest.writeString(filter);
    }

    public static final Parcelable.Creator<FullTextSearchLoaderHandler> CREATOR = new Parcelable.Creator<FullTextSearchLoaderHandler>() {
        @Override
        public FullTextSearchLoaderHandler createFromParcel(Parcel source) {
            return new FullTextSearchLoaderHandler(source);
        }

        @Override
        public FullTextSearchLoaderHandler[] newArray(int size) {
            return new FullTextSearchLoaderHandler[size];
        }
    };

    /**
     * Runs the search off the main thread; an empty query gives no cursor.
     */
    static class SearchLoader extends AsyncTaskLoader<Object> {
        private final String query;
        private final String filter;
        /**
         * The last delivered cursor, kept for redelivery on restart. This loader closes it when it
         * is replaced or reset.
         */
        private Cursor cursor;

        SearchLoader(@NonNull Context context, @Nullable String query, @Nullable String filter) {
            super(context);
            this.query = query;
            this.filter = filter;
        }

        @Nullable
        @Override
        public Object loadInBackground() {
            // A null or empty query returns null without touching the database. A query of only
            // spaces passes this check and trims to an empty term, giving the pattern %% that
            // matches every title.
            if (TextUtils.isEmpty(query)) {
                return null;
            }
            StringBuilder sql = new StringBuilder("SELECT rowid AS _id, entity_table_name, entity_record_oid, title FROM full_text_search WHERE title LIKE ?");
            List<String> args = new ArrayList<>();
            // The term is bound rather than spliced into the SQL, but % and _ in it still act as
            // LIKE wildcards. For example, key becomes %key%.
            args.add("%" + query.trim() + "%");
            if (!TextUtils.isEmpty(filter)) {
                sql.append(" AND entity_table_name = ?");
                args.add(filter);
            }
            // NOCASE applies only to title; table names sort with the default collation.
            sql.append(" ORDER BY entity_table_name, title COLLATE NOCASE");
            try {
                DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
                Cursor result = helper.cursorForRawQuery(sql.toString(), args.toArray(new String[0]));
                if (result != null) {
                    // fill the window now, off the main thread
                    result.getCount();
                }
                return result;
            } catch (Exception e) {
                CCLogger.error(TAG, "loadInBackground", "full text search failed", e);
                return null;
            }
        }

        @Override
        public void deliverResult(@Nullable Object data) {
            // A result that arrives after reset is closed at once and never delivered.
            if (isReset()) {
                if (data instanceof Cursor) {
                    ((Cursor) data).close();
                }
                return;
            }
            // The new cursor is delivered before the old one is closed, so a consumer can swap
            // cursors without ever holding a closed one. The same cursor delivered again is not
            // closed.
            Cursor old = cursor;
            cursor = data instanceof Cursor ? (Cursor) data : null;
            if (isStarted()) {
                super.deliverResult(data);
            }
            if (old != null && old != cursor && !old.isClosed()) {
                old.close();
            }
        }

        @Override
        protected void onStartLoading() {
            // A cached cursor is handed out at once. A new query runs only when content changed or
            // nothing is cached, and an earlier null result counts as nothing cached.
            if (cursor != null) {
                deliverResult(cursor);
            }
            if (takeContentChanged() || cursor == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Stops any running load before closing the cached cursor, then forgets it so a later
            // start queries again.
            onStopLoading();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = null;
        }
    }
}
