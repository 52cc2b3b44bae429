/*
 * Supplies the rows for what sits at a map location, reading them from the event database into one
 * Cursor that getItem moves to the requested row. loadWithMore builds the cursor and marks the
 * model loaded. closeCursor drops the cursor and marks the model for reload, and after that
 * getItem rebuilds it on demand. cleanDuplicate gives a copy with the same query inputs that must
 * load its own cursor.
 */
package com.pelnenix.bearing.client.eventguide.map.list;

import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * What is at one location of a map (the location itself, its organizations, then its sessions by
 * start time), or, for
 * several locations drawn on the same point, the locations themselves. Rows are Cursors moved to
 * the position: locations have "name", organizations "organization_name", sessions
 * "activity_name", "start_datetime", "end_datetime"; every row has "oid".
 */
public class ItemsAtLocationModel extends CursorModel<Cursor> implements Cloneable {

    private final String mapOid;
    private final String[] locationOids;
    /**
     * Owned by this model and closed by closeCursor. While it is null nothing is loaded, and
     * getCount reports zero rows.
     */
    private Cursor cursor;

    public ItemsAtLocationModel(String mapOid, String locationOid) {
        // A null oid becomes an empty array, which buildData treats as having no data.
        this(mapOid, locationOid == null ? null : new String[]{locationOid});
    }

    public ItemsAtLocationModel(String mapOid, @Nullable String[] locationOids) {
        this.mapOid = mapOid;
        this.locationOids = locationOids == null ? new String[0] : locationOids;
    }

    /**
     * Picks the query by the number of oids. None (or no map oid) gives no cursor; several give
     * those locations listed by name; one gives the location's own row followed by its
     * organizations and then its sessions.
     */
    private void buildData() {
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        if (locationOids.length == 0 || mapOid == null) {
            cursor = null;
            return;
        }
        if (locationOids.length > 1) {
            StringBuilder sql = new StringBuilder("SELECT pk AS _id, oid, name FROM locations WHERE map_oid = ? AND oid IN (");
            List<String> args = new ArrayList<>();
            args.add(mapOid);
            // Adds one placeholder per oid after the map oid. For oids a, b, c the clause ends IN
            // (?,?,?) with arguments map oid, a, b, c, so the oids are bound as parameters and
            // never pasted into the SQL.
            for (int i = 0; i < locationOids.length; i++) {
                sql.append(i == 0 ? "?" : ",?");
                args.add(locationOids[i]);
            }
            sql.append(") ORDER BY name");
            cursor = helper.cursorForRawQuery(sql.toString(), args.toArray(new String[0]));
            return;
        }
        // All three queries below use these same two arguments.
        String[] args = new String[]{mapOid, locationOids[0]};
        Cursor location = helper.cursorForRawQuery(
                "SELECT pk AS _id, oid, name FROM locations WHERE map_oid = ? AND oid = ?", args);
        Cursor organizations = helper.cursorForRawQuery(
                "SELECT entity_record_oid AS _id, entity_record_oid AS oid, entity_name AS organization_name FROM v_map_locations"
                        + " WHERE map_oid = ? AND location_oid = ? AND entity_table_name = 'organizations' ORDER BY entity_name", args);
        Cursor activities = helper.cursorForRawQuery(
                "SELECT entity_record_oid AS _id, entity_record_oid AS oid, entity_name AS activity_name, start_datetime, end_datetime"
                        + " FROM v_map_locations WHERE map_oid = ? AND location_oid = ? AND entity_table_name = 'activities'"
                        + " ORDER BY start_datetime, entity_name", args);
        // MergeCursor positions run through its parts in order. With one location row and two
        // organizations, position 0 is the location, 1 and 2 are the organizations, and 3 is the
        // first session.
        cursor = new MergeCursor(new Cursor[]{location, organizations, activities});
    }

    @Override
    public boolean hasMore() {
        // More rows are expected only until a load finishes; once loaded, there is no further
        // paging.
        return getState() == Model.ModelState.needsReload || getState() == Model.ModelState.loading;
    }

    @Override
    public int getCount() {
        return cursor != null && !isClosed() ? cursor.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Rebuilds a closed or never-built cursor here, so reading items after closeCursor works
        // without another loadWithMore; the state stays as closeCursor left it.
        if (isClosed()) {
            buildData();
        }
        if (hasCursor() && cursor.moveToPosition(position)) {
            // The same Cursor instance comes back for every position, so a row's values must be
            // read before the next getItem call moves it.
            return cursor;
        }
        return null;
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

    @Override
    public Uri getContentUri() {
        return EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "locations").build();
    }

    @Override
    public boolean hasCursor() {
        return cursor != null;
    }

    @Nullable
    @Override
    public Cursor getMergeCursor() {
        return cursor;
    }

    @Override
    public void closeCursor() {
        if (cursor != null) {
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
    public Object cleanDuplicate() throws CloneNotSupportedException {
        ItemsAtLocationModel copy = (ItemsAtLocationModel) super.clone();
        // The copy starts without a cursor, so the two models never close the same one, and its
        // needsReload state makes it load its own.
        copy.cursor = null;
        copy.setState(Model.ModelState.needsReload);
        return copy;
    }
}
