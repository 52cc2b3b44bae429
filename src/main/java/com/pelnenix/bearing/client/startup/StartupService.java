/*
 * Sets up the asset folders and the host table once per process, whether run from the job queue or
 * called directly, and sends the finish broadcast every time. The lock on runStartupTask keeps two
 * callers from running the steps at once. The finished flag is set only after both steps succeed,
 * so a failed run is retried by the next call.
 */
package com.pelnenix.bearing.client.startup;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

/**
 * The app's start-up work, run once per process before an event is prepared: the asset folders
 * and the host table (read from the app settings). When done it sends the local broadcast
 * "com.pelnenix.SPLASH_TASK_FINISHED" (also when a step failed, so no one waits forever).
 */
public class StartupService extends JobIntentService {
    private static final String TAG = StartupService.class.getSimpleName();
    public static final String ACTION_SPLASH_TASK_FINISHED = "com.pelnenix.SPLASH_TASK_FINISHED";

    /**
     * volatile so startupTaskNeeded sees the latest value without taking the class lock.
     */
    private static volatile boolean startupTaskFinished;

    /** True until the start-up work has run in this process. */
    public static boolean startupTaskNeeded() {
        return !startupTaskFinished;
    }

    public static void enqueueWork(Context context, Intent intent) {
        // Every enqueue for this service has to use the same job id, taken here from a resource.
        JobIntentService.enqueueWork(context, StartupService.class, R.id.startup_service_job, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        runStartupTask(getApplicationContext());
    }

    /**
     * Runs the start-up work (once per process; later calls only report it finished). The
     * application runs it at launch, off the main thread.
     */
    @WorkerThread
    public static synchronized void runStartupTask(@NonNull Context context) {
        try {
            if (!startupTaskFinished) {
                StorageManager.initAssetFileSystem();
                HostProviderManager.init();
                startupTaskFinished = true;
            }
        } catch (RuntimeException | LinkageError e) {
            // The logger takes an Exception, so a LinkageError is wrapped first.
            CCLogger.error(TAG, "runStartupTask", "Start-up task failed", e instanceof Exception ? (Exception) e : new RuntimeException(e));
        } finally {
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(ACTION_SPLASH_TASK_FINISHED));
        }
    }
}
