// Stand-in for the vendor's Android utility library (com.cvent.oss.android.util.ThreadUtil),
// which has no public artifact: main-thread helpers written from the app's calls.
package com.cvent.oss.android.util;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtil {
    private static volatile Handler mainHandler;

    private ThreadUtil() {
    }

    private static Handler mainHandler() {
        if (mainHandler == null) {
            synchronized (ThreadUtil.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mainHandler;
    }

    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs at once when already on the main thread, else posts to it. */
    public static void runOnMainThread(Runnable runnable) {
        if (isOnMainThread()) {
            runnable.run();
        } else {
            mainHandler().post(runnable);
        }
    }

    public static void runOnMainThreadDelayed(Runnable runnable, long delayMillis) {
        mainHandler().postDelayed(runnable, delayMillis);
    }

    public static void runOnMainThreadDelayed(long delayMillis, Runnable runnable) {
        runOnMainThreadDelayed(runnable, delayMillis);
    }
}
