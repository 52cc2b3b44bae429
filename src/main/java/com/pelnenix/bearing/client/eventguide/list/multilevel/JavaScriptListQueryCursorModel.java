/*
 * Pages through a multi-level list whose rows come from a JavaScript query built from a list
 * template and bind variables. Each loadWithMore call queries the current page, appends the
 * resulting cursor to a growing merge cursor, and extends a position tracker that interleaves
 * section headers with data rows. getItem maps a list position through the tracker to either a
 * header string or a JSON row, which is parsed on demand and cached. getNextPage clones the model
 * with its offset moved forward one page, while closeCursor and cleanDuplicate reset the loaded
 * state so the list is loaded again.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.list.MutableMergeCursor;
import com.pelnenix.bearing.client.eventguide.list.PositionTracker;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JavaScriptListQueryCursorModel extends CursorModel<JSONArray> implements ISectionedModel, Cloneable, PagedListLoader.PagedModel {
    private static final String TAG = JavaScriptListQueryCursorModel.class.getSimpleName();

    private ListTemplate listTemplate;
    private Map<String, Object> bindVariables;
    private String listTitle;

    /**
     * Starts empty and has each loaded page appended to it, so the cursor row indexes kept by the
     * tracker run across all pages, not within one page.
     */
    private MutableMergeCursor mergeCursor = new MutableMergeCursor(null);
    private JavaScriptListQueryCursor jsQueryCursor;
    /**
     * Holds the page offset and the total record count; the first load fills in the total while it
     * is still negative.
     */
    private MLLDefinition definition = new MLLDefinition();


    // cache of parsed list items, keyed by position
    private IndexedQueue activeCache = new IndexedQueue(20);

    public JavaScriptListQueryCursorModel(@NonNull ListTemplate listTemplate, @Nullable Map<String, Object> bindVariables) {

        this.listTemplate = listTemplate;
        this.bindVariables = bindVariables;

        JavaScriptListQueryCursor cursor = JavaScriptListQueryCursor.createUsingListTemplateAndBindVariables(listTemplate, bindVariables);
        if (cursor != null) {
            // The title comes from the query's list params and stays null when there is no cursor
            // or no params, in which case equals returns false for this model.
            listTitle = cursor.getListParams() != null ? (String) cursor.getListParams().get("title") : null;
        }
        setJsQueryCursor(cursor);
    }

    /**
     * Lazily creates an empty map, so a model built with null bind variables compares equal to one
     * built with an empty map.
     */
    private Map<String, Object> getBindVariables() {
        if (bindVariables == null) {
            bindVariables = new HashMap<>();
        }
        return bindVariables;
    }

    @Nullable
    public JavaScriptListQueryCursor getJavaScriptQueryCursor() {
        return jsQueryCursor;
    }

    public void setJsQueryCursor(JavaScriptListQueryCursor jsQueryCursor) {
        this.jsQueryCursor = jsQueryCursor;
    }

    public String getListTitle() {
        return listTitle;
    }

    public String getTableName() {
        if (getJavaScriptQueryCursor() == null) {
            return null;
        }
        return getJavaScriptQueryCursor().getTableName();
    }

    public ListTemplate getListTemplate() {
        return listTemplate;
    }

    @Override
    public void broadcastPageLoad() {
        // A second page-fired broadcast is not sent while a page is loading; the loading state is
        // set before broadcasting, so a repeated call returns here.
        if (getState().equals(Model.ModelState.loading)) {
            return;
        }
        setState(Model.ModelState.loading);

        Intent intentListPageFired = new Intent("com.pelnenix.listPageFired");
        intentListPageFired.setData(getDetailListUri());

        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intentListPageFired);
    }

    @Override
    public Uri getDetailListUri() {
        Event event = com.pelnenix.bearing.client.model.Event.getSelectedEvent();
        Uri.Builder builder = EventContentProvider.buildListUri(event, "multi-level-lists");

        // When the built URI string is empty, the template oid is not appended.
        if (TextUtils.isEmpty(builder.toString())) {
            return builder.build();
        } else {
            builder.appendPath(listTemplate.getOid());
        }

        return builder.build();
    }


    @Override
    public PagedListLoader.PagedModel getNextPage() {
        // Returns no next page once all records are loaded or after an error; while loading or
        // awaiting a reload, hasMore still reports true, so a page model is returned.
        if (!hasMore()) {
            return null;
        }

        try {
            // clone advances the copy's offset by 25 rows, so a model at offset 0 yields a next
            // page at offset 25, and that one a page at offset 50.
            PagedListLoader.PagedModel model = (PagedListLoader.PagedModel) clone();
            return model;
        } catch (CloneNotSupportedException e) {
            CCLogger.error(TAG, "getNextPage: ", "this should never be reached for this class", e);
            return null;
        }
    }

    @Override
    public Uri getContentUri() {
        return EventContentProvider.buildListUri(Event.getSelectedEvent(), "multi-level-lists").build();
    }

    @Override
    public boolean hasCursor() {
        return mergeCursor.getCount() > 0;
    }

    @Override
    public Cursor getMergeCursor() {
        return mergeCursor;
    }

    @Override
    public void closeCursor() {
        // Resets everything derived from the loaded rows and marks the model needsReload, which
        // makes hasMore true so paging can start again.
        mergeCursor.close();

        sectionHeaders.clear();
        if (tracker != null) {
            tracker.clear();
        }
        activeCache = new IndexedQueue(20);

        setState(Model.ModelState.needsReload);
    }

    @Override
    public boolean isClosed() {
        return mergeCursor != null && mergeCursor.isClosed();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof JavaScriptListQueryCursorModel) {
            JavaScriptListQueryCursorModel that = (JavaScriptListQueryCursorModel) other;
            // Both the template and the title must be non-null and match; bind variables are
            // compared after null is replaced by an empty map.
            return this.listTemplate != null && this.listTemplate.equals(that.getListTemplate())
                    && this.listTitle != null && this.listTitle.equals(that.getListTitle())
                    && this.bindVariablesMatch(that);
        }
        return false;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // This is a shallow copy; the clone gets its own definition so the changed offset leaves
        // this model's offset alone.
        JavaScriptListQueryCursorModel cloned = (JavaScriptListQueryCursorModel) super.clone();

        // the clone represents the next page
        cloned.definition = new MLLDefinition(definition);
        cloned.definition.setOffset(definition.getOffset() + 25);
        return cloned;
    }

    private boolean bindVariablesMatch(@NonNull JavaScriptListQueryCursorModel that) {
        return that.getBindVariables().equals(this.getBindVariables());
    }

    @Override
    public int getCount() {
        if (tracker == null) {
            return 0;
        }

        return tracker.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end of the tracker, and every position before the first load creates
        // the tracker, give null.
        if (tracker == null || tracker.size() <= position) {
            return null;
        }

        // For a data position this is a row index in the merge cursor; for a header position it is
        // an index into the section headers.
        int cursorPos = tracker.get(position);
        if (tracker.isData(position) && !getMergeCursor().isClosed()) {

            // Rows are parsed from the cursor only on a cache miss; closeCursor and cleanDuplicate
            // replace the cache, so parsed rows are not reused across reloads.
            JSONObject object = activeCache.get(position);

            if (object == null) {
                object = jsQueryCursor.listItemResult(getMergeCursor(), cursorPos);
                activeCache.add(position, object);
            }

            return object;
        } else if (tracker.isHeader(position) && !getMergeCursor().isClosed()) {
            if (getSectionHeaderCount() <= cursorPos) {
                return null;
            }
            return getSectionHeaders().get(cursorPos);
        }

        return null;
    }

    @Override
    public void loadWithMore(boolean includeNextPage) {
        if (jsQueryCursor == null) {
            return;
        }

        // The total count and the assets flag are computed once, on the first load while the total
        // is still negative; later pages reuse them.
        if (definition.getTotalRecordsCount() < 0) {
            jsQueryCursor.generateHasAssets();
            definition.setTotalRecordCount(jsQueryCursor.totalResultsCount());
        }

        Cursor tempCursor = loadResults();
        // The tracker is extended only for a cursor the merge cursor accepts, so rows that were
        // not merged are never given positions.
        if (mergeCursor.add(tempCursor)) {
            initPositionTracker(tempCursor);
        }
	    // The state becomes loaded even when the query failed and loadResults returned null.
	    setState(Model.ModelState.loaded);
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public boolean hasMore() {

        switch (getState()) {
            case loading:
            case needsReload:
                return true;
            case error:
                return false;
            default:
                break;
        }

        // With a total of 60 and 50 records loaded this returns true; once all 60 are loaded,
        // paging stops.
        return getRecordCount() < definition.getTotalRecordsCount();
    }

    @Override
    public String getHeaderStringForPosition(int position) {
        Object obj = getItem(position);
        if (obj == null || !(obj instanceof String)) {
            return null;
        }

        return (String) obj;
    }

    @Override
    protected String stateToString() {

        String listLevel = "null";
        if (listTemplate != null) {
            listLevel = listTemplate.getListLevel();
        }

        return super.stateToString() + String.format(", ListLevel=%s", listLevel);
    }

    @Override
    public Object cleanDuplicate() throws CloneNotSupportedException {
        // clone and clear out cursors
        JavaScriptListQueryCursorModel cloned = (JavaScriptListQueryCursorModel) super.clone();
        // The duplicate gets a fresh cursor, definition, tracker, headers and cache, and starts in
        // needsReload, so it loads from the first page instead of sharing this model's rows.
        cloned.mergeCursor = new MutableMergeCursor(null);
        cloned.setState(Model.ModelState.needsReload);
        cloned.definition = new MLLDefinition();
        cloned.tracker = null;
        cloned.sectionHeaders = new ArrayList<>();

        cloned.activeCache = new IndexedQueue(20);
        return cloned;
    }

    private Cursor loadResults() {
        Cursor cursor = null;
        String message;
        try {
            if (this.getJavaScriptQueryCursor() != null) {
                // Any failure, whether a database error or another exception, is logged and leaves
                // the cursor null; having no query cursor also yields null.
                cursor = this.getJavaScriptQueryCursor().queryResults(definition);
            }
        } catch (DatabaseException e) {
            message = String.format("Encountered exception while querying list template = %s, bind variables = %s. Error message = %s",
                    listTemplate, bindVariables, e.getLocalizedMessage());
            CCLogger.error(TAG, "loadResults", message, e);

        } catch (Exception e) {
            message = String.format("Encountered exception while querying list template = %s, bind variables = %s. Error message = %s",
                    listTemplate, bindVariables, e.getLocalizedMessage());
            CCLogger.error(TAG, "loadResults", message, e);
        }

        return cursor;
    }

    private String sanitizeHeader(String title) {
        // Only one-character titles are uppercased, so "a" becomes "A"; longer titles and the
        // empty string pass through unchanged.
        return title.length() == 1 ? title.toUpperCase(Locale.getDefault()) : title;
    }

    /**
     * Initialize and update PositionTracker based off of new updated merge cursor.
     *
     * @param updatedMergeCursor the merged cursor to lookup to add to position tracker
     */
    protected void initPositionTracker(@Nullable Cursor updatedMergeCursor) {
        if (updatedMergeCursor == null) {
            return;
        }

        if (tracker == null) {
            tracker = new PositionTracker();
        }

        List<String> headers = getSectionHeaders();
        int count = updatedMergeCursor.getCount();

        // get the current cached data count.
        final int offset = tracker.getDataCount();

        for (int i = 0; i < count; i++) {
            JSONObject listItem = jsQueryCursor.listItemResult(updatedMergeCursor, i);
            String header = getSectionHeader(listItem);

            // A header is added only when the title differs, ignoring case, from the last header,
            // so consecutive rows share one header. Titles a, a, b give header 0, data 0, data 1,
            // header 1, data 2, which is five positions; a next page that starts with b adds no
            // header.
            if (headers.isEmpty() || !headers.get(headers.size() - 1).equalsIgnoreCase(header)) {
                tracker.addHeader(headers.size());
                headers.add(header);
            }
            tracker.addData(offset + i);
        }

    }

    private String getSectionHeader(JSONObject jsonObject) {
        String sectionTitle = "";
        if (jsonObject != null) {
            // Rows without a sectionTitle get the empty header, so all of them fall under one
            // untitled section.
            sectionTitle = jsonObject.optString("sectionTitle", "");
        }

        return sanitizeHeader(sectionTitle);
    }

    public boolean hasAssets() {
        JavaScriptListQueryCursor query = getJavaScriptQueryCursor();

        // Returns false when there is no query cursor.
        return query != null && query.hasAssets();
    }

}
