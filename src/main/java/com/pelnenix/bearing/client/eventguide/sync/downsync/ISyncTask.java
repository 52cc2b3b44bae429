/*
 * The contract for down-sync tasks: run with or without a reply messenger, and an interrupt that
 * the tasks turn into InterruptedException when they next check it.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

/**
 * One unit of down-sync work. The DownsyncManager runs each task on its sync thread with
 * {@link #sync(Messenger)}; the task reports back through {@link SyncTaskHelper#sendDoneMessage}.
 * {@link #sync()} runs the same work with nobody to report to.
 */
public interface ISyncTask {

    void sync() throws InterruptedException;

    void sync(Messenger replyTo) throws InterruptedException;

    void interrupt();
}
