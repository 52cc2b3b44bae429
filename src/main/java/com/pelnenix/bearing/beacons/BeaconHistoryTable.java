/*
 * Owns the beacon history table's schema and a process-local change signal. onCreate creates the
 * table, onUpgrade drops and recreates it, and notifyChanged broadcasts a fixed action through
 * LocalBroadcastManager to receivers added with registerOnChangedReceiver; nothing here sends that
 * signal after a write on its own.
 */
package com.pelnenix.bearing.beacons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
@SuppressWarnings("SpellCheckingInspection")
public class BeaconHistoryTable {

    private static String CHANGED = "BeaconHistoryChanged";
    /**
     * One intent and one filter instance are reused for every broadcast and registration; the
     * filter matches on the action alone.
     */
    private static Intent changedIntent = new Intent(CHANGED);
    private static IntentFilter changedFilter = new IntentFilter(CHANGED);


    public static void registerOnChangedReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, changedFilter);
    }


    public static void notifyChanged(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(changedIntent);
    }


    public static void onCreate(SQLiteDatabase db) {
        if (!(db instanceof SQLiteDatabase)) {
            // region is unique, so the table holds at most one row per region; entered, exited and
            // notified are formatted as epoch milliseconds by HistoryCursorAdapter.
            db.execSQL("create table history(" +
                    "_id integer primary key autoincrement, " +
                    "region string unique, " +
                    "entered long, " +
                    "exited long, " +
                    "notified long, " +
                    "event_oid varchar(255)" +
                    ");");
        } else {
            SQLiteInstrumentation.execSQL(db, "create table history(" +
                    "_id integer primary key autoincrement, " +
                    "region string unique, " +
                    "entered long, " +
                    "exited long, " +
                    "notified long, " +
                    "event_oid varchar(255)" +
                    ");");
        }
    }


    public static void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Upgrades between any versions discard all stored history rather than migrating it.
        Log.w(BeaconHistoryTable.class.getSimpleName(),
                "erasing history table during upgrade from version " + oldVersion + " to " + newVersion);
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("DROP TABLE IF EXISTS history");
        } else {
            SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS history");
        }
        // Recreates the empty table after the drop.
        onCreate(db);
    }
}
