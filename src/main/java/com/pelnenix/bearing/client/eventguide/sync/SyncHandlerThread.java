/*
 * Runs sync work on a background-priority thread and passes all of its messages to the subclass's
 * handleMessage, through a Handler that is built the first time one is asked for.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

/**
 * A background HandlerThread whose messages go to {@link #handleMessage(Message)}.
 * {@link #getHandler()} is null until the thread has started and has a Looper.
 */
public abstract class SyncHandlerThread extends HandlerThread {

    private volatile Handler handler;

    public SyncHandlerThread(String name) {
        super(name, Process.THREAD_PRIORITY_BACKGROUND);
    }

    protected abstract void handleMessage(Message msg);

    public Handler getHandler() {
        // isAlive is false before start(), so the Handler is null until then; getLooper blocks
        // until the thread has its looper.
        if (handler == null && isAlive()) {
            Looper looper = getLooper(); // waits until the looper is ready
            synchronized (this) {
                // The second check under the lock means two threads racing here still build only
                // one Handler, and the volatile field makes that Handler visible to every caller.
                if (handler == null && looper != null) {
                    handler = new Handler(looper) {
                        @Override
                        public void handleMessage(Message msg) {
                            SyncHandlerThread.this.handleMessage(msg);
                        }
                    };
                }
            }
        }
        return handler;
    }
}
