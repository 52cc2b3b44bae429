/*
 * Open helper for beacons.db at version 1; creation and every version change are handed to
 * BeaconHistoryTable.
 */
package com.pelnenix.bearing.beacons;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local beacon database (not encrypted): the history of regions entered, exited and notified,
 * so a trigger never fires twice.
 */
public class BeaconsDatabase extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "beacons.db";
    static final int DATABASE_VERSION = 1;

    public BeaconsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        BeaconHistoryTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        BeaconHistoryTable.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper throws on a downgrade by default. Routing it to onUpgrade lets
        // BeaconHistoryTable handle a lower version the same way as a higher one.
        BeaconHistoryTable.onUpgrade(db, oldVersion, newVersion);
    }
}
