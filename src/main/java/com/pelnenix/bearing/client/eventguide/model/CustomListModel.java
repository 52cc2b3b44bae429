/*
 * Loads the rows of one named custom list from the local custom_list_items table, ordered by
 * sort_index, and serves each row as a JSON object. The list name comes from the bundle's
 * "listName" key or from setListName. loadWithMore opens the cursor and marks the model loaded,
 * closeCursor drops it and marks it needsReload, and getItem reopens it on demand.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.JSONHelper;

import org.json.JSONArray;

public class CustomListModel extends CursorModel<JSONArray> implements Cloneable {

    private Cursor cursor;
    protected String listName;

    public CustomListModel(Bundle bundle) {
        initialize(bundle);
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    @Override
    public boolean hasMore() {
        // Reports more only until it has loaded: after loadWithMore this is false, and after
        // closeCursor it is true again.
        return getState() == Model.ModelState.needsReload || getState() == Model.ModelState.loading;
    }

    @Override
    public boolean equals(Object o) {
        // Two models are equal when their list names match; a model with a null list name equals
        // none, itself included.
        return o instanceof CustomListModel && this.listName != null && this.listName.equals(((CustomListModel) o).getListName());
    }

    @Override
    public int getCount() {
        return cursor != null && !isClosed() ? cursor.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {

        // Reading an item after closeCursor reopens the cursor without changing the state.
        if (isClosed()) {
            buildData();
        }

        Object item = null;
        // Returns null when there is no cursor or the position is outside the row range.
        if (hasCursor() && cursor.moveToPosition(position)) {
            ContentValues itemValues = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, itemValues);
            item = JSONHelper.contentValueToJSONObject(itemValues);
        }

        return item;
    }

    @Override
    public void loadWithMore(boolean loadMore) {
        buildData();
        setState(Model.ModelState.loaded);
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    protected void initialize(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        setListName(bundle.getString("listName"));
    }

    private void buildData() {
        DatabaseQueryHelper databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();

        // With an empty or null list name no query runs and the cursor keeps its previous value;
        // pk is aliased to _id because Android cursor adapters need an _id column.
        if (!TextUtils.isEmpty(listName)) {
            String baseSQL = "SELECT pk AS _id, * FROM custom_list_items WHERE list_name = ? ORDER BY sort_index";
            cursor = databaseQueryHelper.cursorForRawQuery(baseSQL, new String[]{listName});
        }

    }

    @Override
    public boolean hasCursor() {
        return cursor != null;
    }

    @Override
    public void closeCursor() {
        if (hasCursor()) {
            cursor.close();
            cursor = null;
        }
        setState(Model.ModelState.needsReload);
    }

    @Override
    public boolean isClosed() {
        return cursor == null || cursor.isClosed();
    }

    @Override
    public Cursor getMergeCursor() {
        return cursor;
    }

    @Override
    public Uri getContentUri() {
        return EventContentProvider.buildListUri(Event.getSelectedEvent(), "custom-lists").build();
    }

    public String getListName() {
        return listName;
    }

    @Override
    public Object cleanDuplicate() throws CloneNotSupportedException {
        // The clone has no cursor and is marked needsReload, so it must be loaded again before it
        // yields rows.
        CustomListModel model = (CustomListModel) super.clone();
        model.cursor = null;
        model.setState(Model.ModelState.needsReload);
        return model;
    }
}
