/*
 * Sends a task's done reply or big-sync reply as an Android Message to a messenger. Nothing is
 * sent when there is no messenger, and a failed delivery is logged instead of thrown.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.util.CCLogger;

/**
 * Replies a sync task sends to the DownsyncManager: what 0 (done, obj = the task's simple class
 * name, arg1 = status) and what 1 (big sync asked for, Bundle "big_sync_request").
 * A null messenger means the task was run on its own; nothing is sent then.
 */
public final class SyncTaskHelper {

    private static final String TAG = SyncTaskHelper.class.getSimpleName();

    public static final int STATUS_OK = 0;
    public static final int STATUS_FAILED = 3;

    private SyncTaskHelper() {
    }

    public static void sendDoneMessage(ISyncTask task, Messenger replyTo) {
        sendDoneMessage(task, replyTo, STATUS_OK);
    }

    public static void sendDoneMessage(ISyncTask task, Messenger replyTo, int status) {
        // A null task also sends nothing here, unlike sendBigSyncMessage, which accepts a null
        // task and leaves obj null.
        if (replyTo == null || task == null) {
            return;
        }
        // obtain takes a Message from the shared pool; the receiver tells tasks apart by the
        // simple class name in obj.
        Message message = Message.obtain();
        message.what = 0;
        message.arg1 = status;
        message.obj = task.getClass().getSimpleName();
        send(replyTo, message);
    }

    public static void sendBigSyncMessage(EventDownloadRequest request, ISyncTask task, Messenger replyTo) {
        if (replyTo == null) {
            return;
        }
        Message message = Message.obtain();
        message.what = 1;
        message.obj = task == null ? null : task.getClass().getSimpleName();
        Bundle bundle = new Bundle();
        // The receiver reads the request back under the key big_sync_request.
        bundle.putParcelable("big_sync_request", request);
        message.setData(bundle);
        send(replyTo, message);
    }

    private static void send(Messenger replyTo, Message message) {
        try {
            replyTo.send(message);
        } catch (RemoteException e) {
            // A RemoteException, such as one for a receiver that is gone, is only logged, so a
            // failed reply never makes the task itself fail.
            CCLogger.warn(TAG, "send: ", "could not reply to the sync manager: " + e.getMessage());
        }
    }
}
