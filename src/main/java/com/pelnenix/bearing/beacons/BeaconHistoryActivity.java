/*
 * Lists the rows of the history table of BeaconsDatabase through HistoryCursorAdapter, highest _id
 * first. It requeries and swaps the adapter's cursor whenever the change broadcast arrives.
 */
package com.pelnenix.bearing.beacons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Debug screen (nx://beacons, nx://beaconHistory): one line per region in the beacon history,
 * newest first, refreshed whenever the history changes.
 */
public class BeaconHistoryActivity extends AppCompatActivity {
    private BeaconsDatabase database;
    private HistoryCursorAdapter adapter;
    private final BroadcastReceiver changedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Beacon History");
        database = new BeaconsDatabase(this);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        adapter = new HistoryCursorAdapter(this, this, queryHistory(), 0);
        list.setAdapter(adapter);
        setContentView(list);
        BeaconHistoryTable.registerOnChangedReceiver(this, changedReceiver);
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed first so no refresh can query the database after it is closed.
        // changeCursor(null) then closes the last cursor while its database is still open.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changedReceiver);
        adapter.changeCursor(null);
        database.close();
        super.onDestroy();
    }

    void refresh() {
        // changeCursor closes the cursor it replaces, so repeated refreshes do not pile up open
        // cursors.
        adapter.changeCursor(queryHistory());
    }

    private Cursor queryHistory() {
        // Ordering by _id DESC puts the most recently inserted rows first.
        return database.getReadableDatabase().query("history", null, null, null, null, null, "_id DESC");
    }
}
