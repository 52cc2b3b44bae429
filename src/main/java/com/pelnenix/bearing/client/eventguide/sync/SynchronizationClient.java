/*
 * Coordinates one process-wide pair of background sync workers, a lazily built DownsyncManager and
 * an UpSyncClientThread, and reacts to state changes published through the SyncHandler's
 * observable. startSync starts both workers; stopSync halts them and then posts a message with
 * what 0 to the handler. Observed states drive a large-sync cycle: state 2 stops syncing and sets
 * the big-sync flag, and states 4 and 5 restart syncing, clear the flag and broadcast an outcome
 * intent. State 1 loads the primary event and its departments off the main thread and reports each
 * event's oid back to the observable.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncClientThread;
import com.pelnenix.bearing.client.global.controller.AppManager;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

@Instrumented
public class SynchronizationClient implements Observer {
    /**
     * Created eagerly when the class loads, so getInstance needs no null check.
     */
    private static SynchronizationClient instance = new SynchronizationClient();

    protected final SyncHandler syncHandler = new SyncHandler();

    private DownsyncManager downsyncManager;
    private UpSyncClientThread _upSyncThread;
    private boolean isBigSyncing = false;

    protected SynchronizationClient() {
        // Registering here is what routes the handler's observable changes into update.
        syncHandler.getObservable().addObserver(this);
    }

    public static synchronized SynchronizationClient getInstance() {
        return instance;
    }

    public SyncHandler getSyncHandler() {
        return syncHandler;
    }

    /*
     * Enqueues the item to be shared to the server.
     */
    @Deprecated
    public void enqueueUpsyncItem(@NonNull QueuedShareItem item) {
        getUpSyncThread().getUpSyncCache().enqueue(item);
    }

    @NonNull
    DownsyncManager getDownsyncManager() {
        // Built once, on first use; later calls return the same manager together with the
        // AtomicBoolean it was given.
        if (downsyncManager == null) {
            downsyncManager = new DownsyncManager(new AtomicBoolean());
        }

        return downsyncManager;
    }

    void startDownSyncThread(long interval) {
        DownsyncManager downsyncManager = getDownsyncManager();
        // The handler is set before start so the manager can report through it.
        downsyncManager.setSyncHandler(syncHandler);
        downsyncManager.start();

        downsyncManager.sync();
    }

    void stopDownSyncThread() {
        getDownsyncManager().stop();
    }

    @NonNull
    synchronized UpSyncClientThread getUpSyncThread() {
        if (_upSyncThread == null) {
            _upSyncThread = new UpSyncClientThread();
        }

        return _upSyncThread;
    }

    public void startUpSyncThread(long interval) {
        UpSyncClientThread upSyncClientThread = getUpSyncThread();

        // If the thread is syncing, we don't want to mess with it.
        if (upSyncClientThread.isSyncing()) {
            return;
        }

        // If the thread isn't alive, start it.
        if (!upSyncClientThread.isAlive()) {
            upSyncClientThread.start();
        }
    }

    void stopUpSyncThread() {
        if (_upSyncThread == null) {
            return;
        }

        if (_upSyncThread.isAlive()) {
            _upSyncThread.interrupt();
        }

        // Clearing the field makes the next getUpSyncThread build a fresh thread, because a Java
        // thread cannot be started twice.
        _upSyncThread = null;
    }

    public synchronized void stopSync() {
        stopDownSyncThread();
        stopUpSyncThread();

        // Sent only after both workers have been stopped.
        Message msg = Message.obtain();
        msg.what = 0;
        syncHandler.sendMessage(msg);
    }

    public synchronized void startSync(long interval) {
        startDownSyncThread(interval);
        startUpSyncThread(interval);
    }

    public void forceRedownloadDatabase(@NonNull EventDownloadRequest eventDownloadRequest) {
        getDownsyncManager().forceRedownloadEventDatabase(eventDownloadRequest);
        // The flag is set after the request is handed to the manager and stays true until the
        // observable reports state 4 or 5.
        isBigSyncing = true;
    }

    public boolean isBigSyncing() {
        return isBigSyncing;
    }

    @Override
    public void update(Observable observable, Object data) {
        // A null observable casts to null, so the check below returns early; an observable of any
        // other type throws ClassCastException.
        SyncObservable syncObservable = (SyncObservable) observable;
        if (syncObservable == null) {
            return;
        }

        String broadcastIntent = null;
        // States other than 1, 2, 4 and 5 fall through with no action.
        switch (syncObservable.getSyncState()) {
            case 1: {
                notifyTablesChanged(syncObservable);
            } break;
            case 2: {
                // State 2 broadcasts the started intent first, then stops both workers, then sets
                // the flag.
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.synchronizationClient.started"));

                stopSync();
                isBigSyncing = true;
            } break;
            case 4:
            case 5: {
                // Both workers are restarted before the flag is cleared and the outcome is
                // broadcast; state 4 picks the success intent and state 5 the failed one.
                startSync(0);
                isBigSyncing = false;

                broadcastIntent = syncObservable.getSyncState() == 4 ? "com.pelnenix.synchronizationClient.success" : "com.pelnenix.synchronizationClient.failed";
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent(broadcastIntent));
            } break;
        }
    }

    private void notifyTablesChanged(final SyncObservable observable) {
        // The event query runs on AsyncTask's shared thread pool, and onPostExecute then runs on
        // the main thread, calling notifyDataReady once per event in list order.
        AsyncTaskInstrumentation.executeOnExecutor(new AsyncTask<Void, Void, List<Event>>() {
            @Override
            protected List<Event> doInBackground(Void[] param) {
                return AppManager.getEventForPrimaryEventIncludingDepartments();
            }

            @Override
            protected void onPostExecute(List<Event> events) {
                for (Event event : events) {
                    observable.notifyDataReady(event.getOid());
                }
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
