/*
 * Coordinates the event downsync. sync() queues nine sync tasks on a background handler thread,
 * and each completion message (code 0) to downsyncMgrHandler carries a task name that is removed
 * from pendingTasks. When that set empties, the manager either starts a held big sync or finishes:
 * it reports the state to syncHandler and schedules the next sync a minute later. A big sync binds
 * EventDownloadService, waits on a latch for the connection, sends the request, and relays the
 * replies through bigSyncMessenger to syncHandler. start() must run before sync(), and stop()
 * discards the thread, so start() is needed again afterwards.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadResponse;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventguide.attendees.SortIndexUpdateTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.PollingSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.eventguide.sync.eventsync.EventSync;
import com.pelnenix.bearing.client.eventguide.sync.themesync.ThemeSync;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.notifications.NotificationSync;
import com.pelnenix.bearing.client.util.TimeUtil;
import com.pelnenix.bearing.client.util.db.ContentResolverUtil;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.testing.CCSyncTimeStampStore;

import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownsyncManager {
    private static final String TAG = DownsyncManager.class.getSimpleName();
    /**
     * Starts with the constructor flag's value, is set by a big sync request and is cleared when
     * the big sync starts. The sync tasks themselves hold the flag object passed to the
     * constructor, not this one.
     */
    private final AtomicBoolean killThread = new AtomicBoolean();
    /**
     * Simple class names of the tasks that were sent but have not reported done. The capacity of
     * nine is the number of tasks sync() sends, and isSyncing() is true while the set is not
     * empty.
     */
    private final HashSet pendingTasks = new HashSet<>(9);
    /**
     * A big sync request that arrived while tasks were running. It is held until pendingTasks
     * drains, then consumed by startBigSync().
     */
    private Bundle bigSyncBundle;
    /**
     * Released when the download service connects. startBigSync's worker waits on it for up to 8
     * seconds, and unbindBigSyncService replaces it so that each binding waits for its own
     * connection.
     */
    private CountDownLatch eventDownloadServiceCountDownLatch = new CountDownLatch(1);
    /**
     * Runs on the looper of the thread that constructs the manager. Code 0 means a task finished
     * (obj is its name), code 1 is a big sync request (its data holds the request bundle), and
     * code 2 switches handling on or off (obj is "true" or "false").
     */
    private final Handler downsyncMgrHandler = new Handler(new Handler.Callback() {
        // Set by code 2 messages. While it is false, codes 0 and 1 are ignored, so reports from
        // the tasks of a stopped sync change nothing.
        boolean shouldHandleMessage = true;

        @Override
        public boolean handleMessage(Message msg) {

            int what = msg.what;
            String data = (String) msg.obj;

            switch (what) {
                case 0:
                    // before your remove the item from the pending tasks, make sure you're supposed to be handling messages;
                    if (!shouldHandleMessage) {
                        return false;
                    }
                    // any time we remove an item from the queue, we check if the queue is empty
                    // and if it is, either start the pending big sync or finish the sync.
                    pendingTasks.remove(data);
                    if (pendingTasks.size() <= 0) {
                        if (bigSyncBundle != null) {
                            startBigSync();
                            return false;
                        }
                        // If the attendee sort order changed, the index rebuild has to complete
                        // before finishSync(), so the finish moves into onPostExecute after the
                        // last_attendee_sort_method setting is saved.
                        if (Attendee.AttendeeSortOrder.hasChanged()) {
                            // rebuild the sort index off the main thread
                            new SortIndexUpdateTask(Attendee.AttendeeSortOrder.get()) {
                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    EventSetting.saveSettingValueForName(EventSetting.settingValueForName("attendeeOrder"), "last_attendee_sort_method");
                                    finishSync();
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            finishSync();
                        }
                    }
                    break;
                case 1:
                    // make sure you're supposed to be handling messages;
                    if (!shouldHandleMessage) {
                        return false;
                    }
                    // signal the running tasks to stop and keep the big sync request until they are done;
                    killThread.set(true);
                    bigSyncBundle = msg.getData();
                    break;
                case 2:
                    // switch handling of messages on or off;
                    shouldHandleMessage = !data.equalsIgnoreCase(Boolean.toString(false));
                    break;
            }

            return true; // message is handled.
        }
    });
    /**
     * Set as replyTo on every task message, so task reports arrive at downsyncMgrHandler.
     */
    private Messenger messenger = new Messenger(downsyncMgrHandler);
    SyncHandler syncHandler;
    private SyncHandlerThread downsyncThread;
    /**
     * Receives the download service's replies. Only code 2 is acted on, and its
     * EventDownloadResponse carries an inner message that is forwarded to syncHandler.
     */
    private final Messenger bigSyncMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 2) {
                super.handleMessage(msg);
                return;
            }

            if (syncHandler == null) {
                return;
            }

            Object obj = msg.obj;

            if (obj instanceof EventDownloadResponse) {
                final EventDownloadResponse response = (EventDownloadResponse) obj;

                final Message responseMessage = response.getMessage();

                if (responseMessage != null) {
                    syncHandler.sendMessage(responseMessage);
                    // Inner codes 0 (done) and 5 (error) end the big sync, and both unbind the
                    // service. Other inner codes are only forwarded.
                    if (responseMessage.what == 0 || responseMessage.what == 5) {
                        if (responseMessage.what == 0) {
                            // database work runs off the UI thread.
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] params) {
                                    // the finish time of the big sync is kept as the event setting "last_sync"
                                    EventSetting.saveSettingValueForName(TimeUtil.getFormattedDate(new Date(), null), "last_sync");
                                    return null;
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            // There was a big sync error. Follow up with an error message so that this error gets picked up.
                            syncHandler.postDelayed(() -> syncHandler.sendMessage(Message.obtain(null, 5, Integer.valueOf(5))), TimeUnit.MILLISECONDS.toMillis(100));
                        }
                        unbindBigSyncService();
                    }
                }
            }
        }
    });
    /**
     * Tracked here because unbindService does not trigger onServiceDisconnected.
     * unbindBigSyncService checks this flag so it unbinds only once per binding.
     */
    boolean eventDownloadServiceBound;
    Messenger eventDownloadServiceMessenger = null;
    private Runnable syncStartRunnable;
    /**
     * Connection callbacks arrive on the main thread. On connect, bigSyncMessenger is registered
     * with the service (code 1) before the latch is released, so the service has a reply target
     * before any request is sent. A RemoteException during registration is ignored, and the latch
     * is still released.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            eventDownloadServiceBound = true;
            eventDownloadServiceMessenger = new Messenger(iBinder);
            try {
                Message message = Message.obtain(null, 1);
                message.replyTo = bigSyncMessenger;
                eventDownloadServiceMessenger.send(message);
            } catch (RemoteException ignored) {
            }
            eventDownloadServiceCountDownLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service's connection is lost unexpectedly. Clearing the
            // messenger makes unbindBigSyncService skip its code 2 message.
            eventDownloadServiceMessenger = null;
            eventDownloadServiceBound = false;
        }
    };
    /**
     * Maps the action codes 0 to 8 to their tasks. Every code passed to sendTask() must be a key
     * here.
     */
    private SparseArray<ISyncTask> tasks = new SparseArray<>();

    /**
     * Every task except DatabaseSync shares the caller's flag object, while killThread only copies
     * that flag's value at construction.
     */
    public DownsyncManager(AtomicBoolean atomicBoolean) {
        killThread.getAndSet(atomicBoolean.get());
        tasks.put(5, new DatabaseSync());
        tasks.put(0, new ThemeSync(atomicBoolean));
        tasks.put(1, new UserSync(atomicBoolean));
        tasks.put(2, new AttendeeSync(atomicBoolean));
        tasks.put(3, new ContactSync(null, atomicBoolean));
        tasks.put(4, new UserAggregateSync(atomicBoolean));
        tasks.put(6, new EventSync(atomicBoolean));
        tasks.put(7, new NotificationSync(atomicBoolean));
        tasks.put(8, new PollingSync(atomicBoolean));
    }

    public boolean isSyncing() {
        return pendingTasks.size() > 0;
    }

    public void setSyncHandler(SyncHandler syncHandler) {
        this.syncHandler = syncHandler;
    }

    /**
     * Created lazily, and created again after stop() clears it. Each message names a task by its
     * code, and the task's sync runs on this thread, so tasks run one at a time in queue order.
     */
    protected SyncHandlerThread getDownSyncThread() {
        if (downsyncThread == null) {
            downsyncThread = new SyncHandlerThread("DownSyncThread") {
                @Override
                protected void handleMessage(Message msg) {
                    int action = msg.what;
                    Messenger replyTo = msg.replyTo;
                    ISyncTask task = tasks.get(action);
                    if (task != null) {
                        try {
                            task.sync(replyTo);
                        } catch (InterruptedException | IllegalStateException e) {
                            SyncTaskHelper.sendDoneMessage(task, replyTo, 3);
                        }
                    }

                    // while tasks are still pending, report that the sync is running.
                    if (pendingTasks.size() > 0) {
                        sendMessage(1);
                    }
                }
            };
        }
        return downsyncThread;
    }

    /**
     * A live thread is left alone, so calling this twice is harmless. After stop(), this starts
     * the new thread.
     */
    public DownsyncManager start() {
        if (!getDownSyncThread().isAlive()) {
            getDownSyncThread().start();
        }

        return this;
    }

    public void sync() {
        if (!getDownSyncThread().isAlive()) {
            CCLogger.warn(TAG, "sync: ", "called to sync but thread is not alive.  was it started?");
            return;
        }

        // a new round of tasks is only sent when no tasks are pending.
        if (!isSyncing()) {
            // Sent at the front of the queue so handling is switched on before any task report
            // queued behind it. DatabaseSync (5) is queued first, then codes 0 to 4 and 6 to 8,
            // and they run in that order on the single thread.
            downsyncMgrHandler.sendMessageAtFrontOfQueue(getMesssageForHandleMessageState(true));
            sendTask(5, 0, 1, 2, 3, 4, 6, 7, 8);
        } else {
            CCLogger.warn(TAG, "sync: ", "already syncing. Current sync tasks: %s" + pendingTasks.toString());
        }
    }

    private void finishSync() {
        finishSync(false, true);
    }

    /**
     * A big sync with saveTimestamp counts a big sync and saves its timestamp. Otherwise,
     * saveTimestamp alone counts a downsync. With saveTimestamp false, nothing is counted or
     * broadcast. Every call reports state 0 to syncHandler.
     */
    final void finishSync(boolean wasBigSync, boolean saveTimestamp) {
        if (wasBigSync && saveTimestamp) {
            AnalyticsEngine.incrementBigSyncCount();
            CCSyncTimeStampStore.getInstance().saveBigSyncTimeStamp();
        } else if (saveTimestamp) {
            AnalyticsEngine.incrementDownSyncCount();
        }

        if (saveTimestamp) {
            Intent downsyncFinished = new Intent("com.pelnenix.downsync.finished");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(downsyncFinished);
        }

        sendMessage(0);

        // After a regular sync, every queued message and callback on the manager handler is
        // dropped, including any earlier restart. That leaves only this sync, scheduled 60 × 1000
        // = 60000 ms later.
        if (!wasBigSync) {
            downsyncMgrHandler.removeCallbacksAndMessages(null);
            downsyncMgrHandler.postDelayed(getSyncStartRunnable(), 60 * 1000);
        }
    }

    /**
     * obj is "true" or "false", and case 2 in downsyncMgrHandler reads it.
     */
    private Message getMesssageForHandleMessageState(boolean isSyncing) {
        Message msg = Message.obtain();
        msg.what = 2;
        msg.obj = Boolean.toString(isSyncing);
        return msg;
    }

    /**
     * The steps run in this order. The off message goes to the front, so any queued task report is
     * ignored. Code 0 reports and the restart runnable are removed, and the task queue and the
     * pending set are cleared. Then the thread quits safely, which lets a running task finish.
     * Finally, state 0 is reported and the thread reference is dropped.
     */
    public void stop() {
        downsyncMgrHandler.sendMessageAtFrontOfQueue(getMesssageForHandleMessageState(false));
        downsyncMgrHandler.removeMessages(0, null);
        downsyncMgrHandler.removeCallbacks(syncStartRunnable);
        Handler handler = getDownSyncThread().getHandler();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        pendingTasks.clear();
        if (!getDownSyncThread().quitSafely()) {
            CCLogger.warn(TAG, "stop: ", "thread asked to quit but returned false.  was it running?");
        }
        sendMessage(0);
        downsyncThread = null;
        PollingSync.resetLastSyncTime();
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The connection arrives later
     * through serviceConnection.
     */
    void bindBigSyncService() {
        Context applicationContext = ApplicationDelegate.getContext();
        applicationContext.bindService(new Intent(applicationContext, EventDownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unregisters bigSyncMessenger (code 2) before unbinding. A fresh latch is then put in place
     * so the next big sync waits for a new connection.
     */
    void unbindBigSyncService() {
        if (eventDownloadServiceBound) {
            if (eventDownloadServiceMessenger != null) {
                try {
                    Message message = Message.obtain(null, 2);
                    message.replyTo = bigSyncMessenger;
                    eventDownloadServiceMessenger.send(message);
                } catch (RemoteException ignored) {
                }
            }
            ApplicationDelegate.getContext().unbindService(serviceConnection);
            eventDownloadServiceCountDownLatch = new CountDownLatch(1);
            eventDownloadServiceBound = false;
        }
    }

    /**
     * Uses the bundle stored by a code 1 message and clears it, so the next drain of pendingTasks
     * finishes normally.
     */
    private void startBigSync() {
        startBigSync(bigSyncBundle, false);
        bigSyncBundle = null;
    }

    /**
     * The service is bound first so the connection can arrive while the request is read from the
     * "big_sync_request" key. A bundle without that key reports failure (code 5) at once.
     */
    private void startBigSync(Bundle bundle, final boolean removeExistingDatabase) {
        bindBigSyncService();
        killThread.set(false);

        final EventDownloadRequest request = bundle.getParcelable("big_sync_request");

        if (request == null) {
            sendBigsyncFailedMessage();
            return; // big sync was unable to parse the request. Fall out
        }

        // The latch wait runs on its own thread so the caller is not blocked. Failure is reported
        // if 8000 ms pass without a connection, or on an interruption or a RemoteException.
        new Thread(() -> {
            try {
                // wait for the download service to be bound before sending the request
                if (!eventDownloadServiceCountDownLatch.await(8000, TimeUnit.MILLISECONDS)) {
                    sendBigsyncFailedMessage();
                    return;
                }
                // Code 4 carries the request object itself to the service.
                Message message = Message.obtain(null, 4, request);
                eventDownloadServiceMessenger.send(message);
            } catch (InterruptedException | RemoteException error) {
                sendBigsyncFailedMessage();
            }
        }).start();
    }

    /**
     * Sends code 5 with obj Integer 5. syncHandler must already be set.
     */
    private void sendBigsyncFailedMessage() {
        syncHandler.sendMessage(Message.obtain(null, 5, Integer.valueOf(5)));
    }

    /**
     * Starts a big sync at once, without waiting for pending tasks, by putting the request under
     * the bundle key that startBigSync reads.
     */
    protected void forceRedownloadEventDatabase(@NonNull EventDownloadRequest eventDownloadRequest) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("big_sync_request", eventDownloadRequest);
        startBigSync(bundle, true);
    }

    /**
     * Nothing is notified when there is no resolver or no selected event. Otherwise only the
     * selected event's multi-level-lists URI is notified.
     */
    final void notifyContentResolverForBigSync() {
        ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
        if (contentResolver == null) {
            return;
        }
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent == null) {
            return;
        }
        contentResolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "multi-level-lists").build(), null);
    }

    /**
     * Each message carries its action code and the manager messenger as replyTo, and the task's
     * simple class name is added to pendingTasks. Every action must be a key of tasks. While the
     * thread has no handler, nothing is sent or marked pending.
     */
    protected void sendTask(int... actions) {
        Handler handler = getDownSyncThread().getHandler();

        if (handler == null) {
            return;
        }

        for (int action : actions) {
            Message msg = Message.obtain();
            msg.what = action;
            msg.replyTo = messenger;
            handler.sendMessage(msg);
            pendingTasks.add(tasks.get(action).getClass().getSimpleName());
        }
    }

    /**
     * One runnable is kept and reused so that stop() can remove the scheduled restart by passing
     * the same object.
     */
    public Runnable getSyncStartRunnable() {
        if (syncStartRunnable == null) {
            syncStartRunnable = new Runnable() {
                @Override
                public void run() {
                    sync();
                }
            };
        }

        return syncStartRunnable;
    }

    /**
     * Sends a bare code with no obj, which SyncHandler turns into the observable's sync state. The
     * code is 0 after finishing or stopping and 1 while tasks are pending. The message is dropped
     * when no syncHandler is set.
     */
    public void sendMessage(int what) {
        if (syncHandler != null) {
            Message message = Message.obtain();
            message.what = what;
            syncHandler.sendMessage(message);
        }
    }
}
