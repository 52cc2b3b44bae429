/*
 * Reads the beacon_triggers table of the app database, ordered by start_at, into
 * RegionsCursorAdapter. The query runs again on every resume, so changes made while the screen was
 * away show up when it returns.
 */
package com.pelnenix.bearing.beacons;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Debug screen (nx://beaconTriggers): one entry per beacon trigger of the app database, with its
 * region, beacon id, window, proximity and target.
 */
public class BeaconRegionsActivity extends AppCompatActivity {
    private RegionsCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Beacon Triggers");
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        adapter = new RegionsCursorAdapter(this, this, queryTriggers(), 0);
        list.setAdapter(adapter);
        setContentView(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.changeCursor(queryTriggers());
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }

    private Cursor queryTriggers() {
        SQLiteDatabaseHolder appDb = StorageManager.getInstance().getWritableDatabase();
        Cursor cursor = null;
        if (appDb != null) {
            // CursorAdapter needs an _id column, so the table's rowid is exposed under that name
            // alongside every real column.
            String[] projection = {"rowid _id", "*"};
            cursor = appDb.query("beacon_triggers", projection, null, null, null, null, "start_at");
        }
        // Without an app database or a query result, an empty cursor with just _id keeps the
        // adapter working and the list empty.
        return cursor != null ? cursor : new MatrixCursor(new String[]{"_id"});
    }
}
