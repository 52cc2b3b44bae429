/*
 * Runs an ISyncTask's sync on the NamedAsyncTask background thread. Cancelling the task interrupts
 * the sync, and a normal finish drops the reference to it.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.util.CCLogger;

/**
 * AsyncTask wrapper for the Sync Manager task
 */
public class AsyncSyncTask extends NamedAsyncTask<Void, Void, Void> {

  private static final String TAG = AsyncSyncTask.class.getSimpleName();

  private ISyncTask syncTask;

  public AsyncSyncTask(@NonNull ISyncTask syncTask) {
    this.syncTask = syncTask;
  }

  public ISyncTask getSyncTask() {
    return syncTask;
  }

  @Override
  protected Void doNamedInBackground() {
    try {
      // An InterruptedException from the sync is logged and swallowed, so a cancelled sync still
      // finishes normally with a null result.
      syncTask.sync();
    } catch (InterruptedException e) {
      CCLogger.verbose(TAG, "doInBackground: ", "task interrupted.");
    }
    return null;
  }

  @Override
  protected void onCancelled(Void aVoid) {
    // Reads the field once, so the null check and the interrupt act on the same reference.
    ISyncTask syncTask = this.syncTask;
    if (syncTask != null) {
      syncTask.interrupt();
    }
  }

  @Override
  protected void onPostExecute(Void aVoid) {
    super.onPostExecute(aVoid);
    // Releases the sync task after completion; from then on getSyncTask returns null.
    syncTask = null;
  }
}
