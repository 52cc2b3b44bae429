/*
 * Makes sure SQLCipher's native libraries load at most once per process. A volatile flag lets
 * later calls skip the lock, and the class lock makes concurrent first calls load only once.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Loads the SQLCipher engine once per process before the first database is opened.
 */
public class CipherHelper {

    private static volatile boolean loaded = false;

    public void loadLibs(Context context) {
        if (loaded) {
            return;
        }
        synchronized (CipherHelper.class) {
            if (!loaded) {
                SQLiteDatabase.loadLibs(context);
                loaded = true;
            }
        }
    }
}
