/*
 * Sends queued local changes to the server from a background sync thread. doSyncTask acts only
 * when the network is reported available and the cache holds at least one item; it then skips with
 * a warning if no event is selected, or calls sendChangesToServer. That method claims the
 * inherited syncing flag with a compare-and-set, so an overlapping call returns at once, and
 * delegates the sending to a lazily built UpSyncHelper that shares this thread's cache and killed
 * flag. The finally block clears the flag and calls the logEnd hook, which is empty here like
 * logStart.
 */
package com.pelnenix.bearing.client.eventguide.sync.upsync;

import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClientThread;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

public class UpSyncClientThread extends SynchronizationClientThread {

    public static final String TAG = UpSyncClientThread.class.getSimpleName();

    private UpSyncHelper _userUpsync;
    private final UpsyncCache cache = new UpsyncCache();

    @Override
    protected void doSyncTask() throws InterruptedException {
        if( !NetworkAvailabilityCheck.isNetworkAvailable() ) {
            return;
        }

        // peek does not remove anything, so with an empty queue the pass ends without logging or
        // touching the syncing flag.
        if( cache.peek() != null ) {
            try {
                logStart();
                if(Event.isSelectedEventEmpty()) {
                    CCLogger.warn(TAG, "doSyncTask", "No event selected skipping upsync");
                } else {
                    sendChangesToServer();
                }
            } catch( InterruptedException e ) {
                CCLogger.warn( getClass(), "run", "interrupted" + e.getMessage() );
                throw e;
            } finally {
                // Runs on every path out of the try, so a flag claimed by sendChangesToServer does
                // not stay set after an interruption or exception.
                getIsSyncing().set(false);
                logEnd();
            }
        }
    }

    public UpSyncClientThread() {
        super("UpSyncClientThread");

    }

    /**
     * Driver method called from derivative classes initiate synchronization between the device
     * and the hub. This completes immediately if another sync operation is running
     * @throws InterruptedException
     */
    public void sendChangesToServer() throws InterruptedException {
        // Only the caller that flips the flag from false to true sends; any other caller returns
        // without waiting.
        if( getIsSyncing().compareAndSet( false, true ) ) {
            synchronized( this ) {
                // Throwing here leaves the flag set; doSyncTask's finally is what clears it.
                if( isInterrupted() ) {
                    throw new InterruptedException( "UpSyncThread interrupted" );
                }
            }
            getUserUpsync().sync();
        }
    }

    public UpsyncCache getUpSyncCache() {
        return cache;
    }

    public UpSyncHelper getUserUpsync() {
        // Built on first use and reused afterwards, so the helper's busy flag and timestamp carry
        // over between passes.
        if( _userUpsync == null ) {
            _userUpsync = new UpSyncHelper( getThreadKilled(), cache );
        }
        return _userUpsync;
    }

    public void logEnd() {
        // implement in subclass
    }

    public void logStart() {
        // implement in subclass
    }
}
