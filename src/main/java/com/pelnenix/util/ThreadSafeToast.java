/*
 * Shows a toast from any thread: show() builds one runnable and runs it at once when already on
 * the main looper, otherwise posts it there through a new Handler, so a posted toast appears after
 * the main thread's current work.
 */
package com.pelnenix.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * A toast that may be shown from any thread: it is built and shown on the main looper.
 */
public class ThreadSafeToast {
    private final String message;
    private final int duration;

    public ThreadSafeToast(String message, int duration) {
        this.message = message;
        this.duration = duration;
    }

    public void show() {
        Runnable showToast = () -> Toast.makeText(ApplicationDelegate.getContext(), message, duration).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(showToast);
        }
    }
}
