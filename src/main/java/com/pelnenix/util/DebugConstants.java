/*
 * Holds a mutable global log threshold that CCLogger compares messages against.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * Build-wide debug switches. CCLogger drops messages below LOG_LEVEL.
 */
public final class DebugConstants {
    public static int LOG_LEVEL = Log.DEBUG;

    private DebugConstants() {
    }
}
