/*
 * Counts active-event activities, those implementing IActiveEventContext, passed to increment and
 * decrement; starts synchronization when the count becomes positive and stops it five seconds
 * after it falls to zero. Showing any other activity through increment or ensure stops sync at
 * once without changing the count, and ensure restarts sync when the count is positive but sync is
 * off. stopSync also stops map inflation and stamps the selected event's inactivity time.
 */
package com.pelnenix.bearing.client;

import android.app.Activity;
import android.os.Handler;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.map.MapInflateManager;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;

import java.util.concurrent.TimeUnit;

public class SyncCounter {
    private static final String TAG = "SyncCounter";
    protected int syncableActivityCount = 0;
    protected boolean syncIsEnabled;
    /**
     * Last scheduled stop, kept so increment and stopSync can cancel it.
     */
    private Runnable delayedStop;

    /**
     * Created without a looper argument, so delayed stops run on the looper of the thread that
     * builds this object.
     */
    private Handler handler = new Handler();

    public void increment(Activity activity) {
        if (activity instanceof ActiveEventHelper.IActiveEventContext) {
            syncableActivityCount++;

            if (syncShouldRun()) {
                if (! syncIsEnabled) {
                    CCLogger.verbose(TAG, "increment: ", "will start sync");
                    SynchronizationClient.getInstance().startSync(0);
                    syncIsEnabled = true;
                } else {
                    // Returning within the delay cancels the pending stop: leaving A takes the
                    // count from 1 to 0 and schedules a stop, and opening B two seconds later
                    // takes it back to 1 with sync still on.
                    handler.removeCallbacks(delayedStop);
                }
            }
        } else if (syncIsEnabled) {
            stopSync();
        }
    }

    /**
     * Ensures that synchronization is running while an active-event activity is shown,
     * and stops it for any other activity.
     *
     * @param activity the activity being shown
     */
    public void ensure(Activity activity) {
        boolean isAppUrlLauncher = activity instanceof ActiveEventHelper.IActiveEventContext; // -- you are a valid activity.

        // stop sync if not context.
        if (!isAppUrlLauncher) {
            if (syncIsEnabled) {
                stopSync();
            }
            return;
        }

        // Only restart sync if it is meant to run and was stopped.
        if (isAppUrlLauncher && syncShouldRun() && ! syncIsEnabled) {
            CCLogger.verbose(TAG, "ensure: ", "resume/start sync due to sync was stopped unintentionally.");
            // Restart synchronization immediately.
            SynchronizationClient.getInstance().startSync(0);
            syncIsEnabled = true;
        }
    }

    public void decrement(Activity activity) {
        if (!(activity instanceof ActiveEventHelper.IActiveEventContext)) {
            return;
        }

        syncableActivityCount--;

        if (! syncShouldRun() && syncIsEnabled) {
            CCLogger.verbose(TAG, "decrement: ", "will stop sync");
            delayedStop = new Runnable() {
                @Override
                public void run() {
                    CCLogger.verbose(TAG, "run:", "stopping sync");
                    stopSync();
                }
            };

            // The stop runs 5000 ms later unless increment cancels it first.
            handler.postDelayed(delayedStop, TimeUnit.SECONDS.toMillis(5));
        }
    }

    private void stopSync() {
        SynchronizationClient.getInstance().stopSync();

        syncIsEnabled = false;
        handler.removeCallbacks(delayedStop);
        MapInflateManager.getInstance().stop();
        // Records the stop time against the currently selected event's oid.
        PreferencesHelper.setInactivityTimestampForEvent(Event.getSelectedEventOid(), System.currentTimeMillis());
    }

    synchronized public boolean syncShouldRun() {
        return syncableActivityCount > 0;
    }
}
