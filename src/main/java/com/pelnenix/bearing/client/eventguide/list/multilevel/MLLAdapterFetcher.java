/*
 * Owns the adapter and loader handler for a multi-level list screen and switches between a list
 * handler and a full text search handler. Construction looks up the list template from the
 * bundle's listName and listLevel and creates the list handler, from which the table name is
 * taken. onLoaderResult passes a result on only when the adapter and result types match: a cursor
 * goes to the search adapter and a model goes to a data source adapter. The fetcher is parcelable,
 * and onRestore reattaches its handler to a new activity and that activity's loader.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseLoaderHandler;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseModelLoader;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.eventguide.search.FullTextSearchLoaderHandler;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.db.QueryJSONArray;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

/**
 * Builds the list adapter for a multi-level list and hands it the loader results,
 * switching to full text search while searching.
 */
public class MLLAdapterFetcher implements Parcelable, FTSCallback {
    private static final String TAG = MLLAdapterFetcher.class.getSimpleName();
    private final ListTemplate template;
    private final String tableName;
    private final Bundle intentExtras;
    /**
     * Set by generateAdapter and not parceled, so an unparceled fetcher has no adapter until
     * generateAdapter runs again.
     */
    private ListAdapter adapter;
    /**
     * Holds either an MLLLoaderHandler or, while searching, a FullTextSearchLoaderHandler;
     * isSearching tells the two apart by type.
     */
    private BaseLoaderHandler callback;
    /**
     * Start time of the pending search in milliseconds, or zero when there is none; it is not
     * parceled.
     */
    private long ftsStartTime;

    public MLLAdapterFetcher(@NonNull Bundle args, Context context) {
        String listName = args.getString("listName");
        String listLevel = args.getString("listLevel");

        // A missing template is only logged, and the fetcher carries on with a null template.
        this.template = ListTemplate.findByListName(listName, listLevel);
        this.intentExtras = args;

        if (template == null) {
            CCLogger.warn(TAG, "setupDataSource: no list template found for name=" + listName);
        }

        initCallback(context, false);
        // The table name is read from the handler created on the line above, so this constructor
        // needs a non-null context.
        this.tableName = ((MLLLoaderHandler) callback).getTableName();
    }

    /**
     * Initializes the callback if a context is passed in, passing along whether the list object is a duplicate.
     */
    public void initCallback(Context context, boolean isDuplicate) {
        // With a null context, the existing callback is kept.
        if (context != null) {
            callback = new MLLLoaderHandler(context, this, intentExtras, template, isDuplicate);
        }
    }

    public MLLAdapterFetcher(Parcel in) {
        // Fields are read in the same order writeToParcel writes them; changing one order without
        // the other corrupts the restored values.
        template = in.readParcelable(MLLAdapterFetcher.class.getClassLoader());
        callback = in.readParcelable(MLLAdapterFetcher.class.getClassLoader());
        tableName = in.readString();
        intentExtras = in.readBundle();

        if (callback != null) {
            // Points the parceled handler back at this new fetcher so that loader results reach
            // it.
            callback.setCallback(this);
        }
    }

    /**
     * Gets the list title in model loader callback
     *
     * @return the list title, or <code>null</code> if list title is not found or is not instance of <code>MLLLoaderHandler</code>
     */
    public String getTitle() {
        if (callback != null && callback instanceof MLLLoaderHandler) {
            return ((MLLLoaderHandler) callback).getListTitle();
        }

        return null;
    }

    public ListTemplate getListTemplate() {
        return template;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isSearching() {
        return callback instanceof FullTextSearchLoaderHandler;
    }

    @Override
    public void onLoaderResult(Object result) {

        // Results are passed on only when the adapter and result types match; any other pairing is
        // ignored.
        if (adapter instanceof SimpleCursorAdapter && result instanceof Cursor) {
            SimpleCursorAdapter cursorAdapter = (SimpleCursorAdapter) adapter;
            cursorAdapter.swapCursor((Cursor) result);

            // Logs the search duration once per search: onSearch sets the start time and it is
            // cleared to zero here, so later cursor swaps are not timed.
            if(ftsStartTime != 0) {
                long duration = System.currentTimeMillis() - ftsStartTime;
                CCLogger.verbose(TAG, "onLoaderResult", "full text search duration = " + duration);
                ftsStartTime = 0;
            }

        } else if (adapter instanceof ADataSourceAdapter && result instanceof CursorModel) {
            ADataSourceAdapter dataSourceAdapter = (ADataSourceAdapter) adapter;
            dataSourceAdapter.setModel((CursorModel) result);

        } else if (adapter instanceof SectionedListDataSourceAdapter && result instanceof ISectionedModel) {
            SectionedListDataSourceAdapter sectionedListDataSourceAdapter = ((SectionedListDataSourceAdapter) adapter);
            sectionedListDataSourceAdapter.setSectionedModel((ISectionedModel) result);
        }
    }

    @Override
    public void onLoaderReset() {
        // Clears the model from a data source adapter; a search adapter's cursor is left as it is.
        if (adapter instanceof ADataSourceAdapter) {
            ((ADataSourceAdapter) adapter).setModel(null);
        } else if (adapter instanceof SectionedListDataSourceAdapter) {
            ((SectionedListDataSourceAdapter) adapter).setSectionedModel(null);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(template, flags);
        dest.writeParcelable(callback, flags);
        dest.writeString(tableName);
        dest.writeBundle(intentExtras);
    }

    /**
     * Passes the query to the full text search handler while searching, then restarts the loader.
     *
     * @param newQuery the query to search for
     */
    public void onSearch(String newQuery, @NonNull FragmentActivity activity) {
        // The query and start time are set only while the search handler is active, but the loader
        // is restarted either way.
        if (isSearching()) {
            ftsStartTime = System.currentTimeMillis();
            FullTextSearchLoaderHandler ftsCallback = (FullTextSearchLoaderHandler) callback;
            ftsCallback.setQuery(newQuery);
        }

        restartLoader(activity);
    }

    public boolean searchEnabled() {
        // Search needs a table name, and the base table must appear among the entity tables in the
        // full text search index.
        if (tableName == null) {
            return false;
        }
        String baseTableName = EntityMetadata.baseTableNameFor(tableName);
        QueryJSONArray results = StorageManager.getInstance().getDatabaseQueryHelper().jsonResultsForQuery("SELECT distinct(entity_table_name) as table_name FROM full_text_search");

        try {
            for (int i = 0; i < results.length(); i++) {
                JSONObject jsonObject = results.optJSONObject(i);

                if (jsonObject != null && jsonObject.optString("table_name").equals(baseTableName)) {
                    return true;
                }
            }
        } finally {
            // The query result is closed even when reading a row throws.
            results.close();
        }

        return false;
    }

    /**
     * Toggles the callback between the list loader handler and the full text search handler.
     * <p/>
     * {@link MLLAdapterFetcher#startSearch(FragmentActivity)} uses this to switch to the FTS handler and
     * {@link MLLAdapterFetcher#clearSearch(FragmentActivity)} uses it to switch back.
     */
    protected void toggleCallback(@NonNull FragmentActivity activity) {
        if (isSearching()) {
            // Switching back builds a new list handler without the duplicate flag, and the search
            // handler is dropped.
            callback = new MLLLoaderHandler(activity, this, intentExtras, template);
        } else {
            FullTextSearchLoaderHandler ftsCallback = new FullTextSearchLoaderHandler(activity, this);
            // Limits search results to this list's base table.
            ftsCallback.setFilter(EntityMetadata.baseTableNameFor(tableName));
            callback = ftsCallback;
        }
    }

    public void clearSearch(@NonNull FragmentActivity activity) {
        if (isSearching()) {
            toggleCallback(activity);
            restartLoader(activity);
        }
    }

    public String getSearchHint() {
        String pluralDisplayName = EntityMetadata.pluralDisplayNameForTableName(tableName);
        return ApplicationDelegate.getContext().getString(R.string.universal_search_by_model_place_holder_text, pluralDisplayName);
    }

    public void startSearch(@NonNull FragmentActivity activity) {
        // Only switches the handler; the loader is not restarted until onSearch runs.
        if (!isSearching()) {
            toggleCallback(activity);
        }
    }

    public void onRestore(@NonNull FragmentActivity activity, Bundle savedState) {
        // Runs before the loader lookup so the handler uses the current activity when it restores
        // or restarts.
        callback.setContext(activity);

        LoaderManager loaderManager = activity.getSupportLoaderManager();

        boolean wasRetained = false;
        Loader loader = loaderManager.getLoader(callback.getLoaderID());

        if (loader instanceof BaseModelLoader) {
            BaseModelLoader loaderModel = (BaseModelLoader) loader;
            wasRetained = callback.restoreLoader(loaderModel);
        }

        // A loader the handler could adopt is reused through initLoader; otherwise restartLoader
        // drops the old data and queries again.
        if (wasRetained) {
            loaderManager.initLoader(callback.getLoaderID(), null, callback);
        } else {
            loaderManager.restartLoader(callback.getLoaderID(), null, callback);
        }
    }

    public ListAdapter generateAdapter(FragmentActivity context) {
        return generateAdapter(context, false);
    }

    public ListAdapter generateAdapter(FragmentActivity context, boolean isDuplicate) {

        if (isSearching()) {
            // Search rows show only the title column in a simple layout; the cursor starts null
            // and is swapped in by onLoaderResult.
            int layout = R.layout.list_item_simple;
            String cols[] = new String[]{"title"};
            int[] res = new int[]{R.id.list_item_title};
            adapter = new SimpleCursorAdapter(context, layout, null, cols, res, 0);
        } else {
            // not searching, so the callback is the list loader handler
            adapter = ((MLLLoaderHandler) callback).getAdapter(context, isDuplicate);
        }

        return adapter;
    }

    public void restartLoader(FragmentActivity context) {
        LoaderManager loaderManager = context.getSupportLoaderManager();
        // Always discards the previous loader's results for this id and loads again with the
        // current handler.
        loaderManager.restartLoader(callback.getLoaderID(), null, callback);
    }

    public static final Parcelable.Creator<MLLAdapterFetcher> CREATOR
            = new Parcelable.Creator<MLLAdapterFetcher>() {
        public MLLAdapterFetcher createFromParcel(Parcel in) {
            return new MLLAdapterFetcher(in);
        }

        public MLLAdapterFetcher[] newArray(int size) {
            return new MLLAdapterFetcher[size];
        }
    };
}
