/*
 * Re-initializes the polling SDK for the selected event at most once per five minutes, using one
 * last-run time that all instances share.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.pollingsdk.client.SurveyPollingInitializer;
import com.pelnenix.util.CCLogger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the polling (surveys and live polls) client of the selected event fresh: at most once every
 * five minutes it re-initializes the polling SDK for the event. {@link #resetLastSyncTime()} (called
 * when down-sync stops) makes the next round do it again at once.
 */
public class PollingSync implements ISyncTask {

    private static final String TAG = PollingSync.class.getSimpleName();
    private static final long MIN_INTERVAL_MS = TimeUnit.MINUTES.toMillis(5);
    /**
     * 0 means the SDK was never initialized, so the first sync after start or after a reset always
     * goes ahead.
     */
    private static final AtomicLong lastSyncTime = new AtomicLong(0);

    private final AtomicBoolean interrupt;

    public PollingSync(AtomicBoolean interrupt) {
        this.interrupt = interrupt;
    }

    public static void resetLastSyncTime() {
        lastSyncTime.set(0);
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        // This is checked before the try, so an interrupted task sends no done message.
        if (interrupt.get()) {
            // the caller sends the done message for an interrupted task
            throw new InterruptedException("polling sync interrupted");
        }
        try {
            String eventOid = Event.getSelectedEventOid();
            long now = System.currentTimeMillis();
            // Example: the last run was at 1,000,000 ms and now is 1,200,000, a gap of 200,000 <
            // 300,000, so the run is skipped; after a reset to 0 the gap is the whole clock value
            // and the run goes ahead.
            if (eventOid == null || now - lastSyncTime.get() < MIN_INTERVAL_MS) {
                return;
            }
            // The time is stamped before the call, so a failed initialization still waits the full
            // interval before the next try.
            lastSyncTime.set(now);
            try {
                SurveyPollingInitializer.getInstance().forceInitializePollingSDK(eventOid);
            } catch (RuntimeException e) {
                // A runtime failure is logged and swallowed, so the done message still reports OK.
                CCLogger.error(TAG, "sync", "polling refresh failed", e);
            }
        } finally {
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }
}
