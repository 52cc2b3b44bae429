/*
 * Sends queued changes to the hub one item at a time. sync takes items from the UpsyncCache in
 * order of their update date and turns each into a PUT, POST or DELETE request carrying the
 * object's syncable JSON and the local access token. On success the object is stamped with
 * lastUpSync. Failures that look like lost connectivity or an expired session put the item back
 * and end the run, as does an invitee that gets ITEM_NOT_FOUND while its session still exists
 * locally. A busy flag keeps concurrent sync calls from draining the queue twice, and the shared
 * interrupt flag stops the loop between items.
 */
package com.pelnenix.bearing.client.eventguide.sync.upsync;

import android.os.Messenger;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class UpSyncHelper implements ISyncTask {

    private static final String TAG = UpSyncHelper.class.getSimpleName();

    /**
     * busy guards one run at a time; interrupt is the owner's flag, passed in and only ever set
     * here, never cleared.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private final AtomicBoolean interrupt;
    /**
     * Reset at the start of each sync and set by processQueueItem to end the loop after the
     * current item.
     */
    private boolean abandonSync;

    private final UpsyncCache cache;

    // Timestamp applied to objects that were successfully upsynced
    private Date lastUpSync;

    /**
     * lastUpSync is set only here, so every object this helper upsyncs gets the helper's creation
     * time as its sync date.
     */
    UpSyncHelper( AtomicBoolean interrupt, UpsyncCache cache ) {
        this.interrupt = interrupt;
        this.cache = cache;
        resetLastUpSyncDate();
    }

    /**
     * With setAccessToken false this can return null if getSyncable does; with true, a null result
     * becomes an object holding only the token. A JSONException is swallowed, so the params then
     * go out without a token.
     */
    public static JSONObject getParamsForSyncObject( IUpSyncable syncObject, boolean setAccessToken ) {
        JSONObject paramsToSend = syncObject.getSyncable();
        if( setAccessToken ) {
            if( paramsToSend == null ) {
                paramsToSend = new JSONObject();
            }
            try {
                paramsToSend.put("access_token", AuthenticationHelper.getLocalAccessToken());
            } catch( JSONException ignored ){}
        }
        return paramsToSend;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync( Messenger messenger ) throws InterruptedException {
        // Cleared so a stop requested in an earlier run does not end this one.
        abandonSync = false;
        // Without profile info nothing is sent, but the done message below still goes out.
        if( User.getInstance().hasProfileInfo() ) {
            // A concurrent second caller skips the loop and reports done straight away.
            if( busy.compareAndSet(false, true) ) {
                try {
                    while( cache.peek() != null ) {
                        // The item leaves the queue before it is sent and the cache saves that
                        // removal, so it only comes back if processQueueItem enqueues it again. A
                        // non-retryable failure drops it for good.
                        poll();
                        if( abandonSync ) {
                            break;
                        }
                        // Checked after each item, so an interrupt lets the current request finish
                        // first.
                        checkInterrupt();
                    }
                } finally {
                    // Only the caller that set the flag clears it, also when interrupted.
                    busy.set( false );
                }
            }
        }
        // Not reached when InterruptedException escapes, so an interrupted run sends no done
        // message.
        SyncTaskHelper.sendDoneMessage( this, messenger );
    }

    @Override
    public void interrupt() {
        interrupt.set( true );
    }

    public void checkInterrupt() throws InterruptedException {
        if( interrupt.get() ) {
            throw new InterruptedException();
        }
    }

    private void poll() {
        QueuedShareItem queueItem = cache.poll();
        processQueueItem( queueItem );
    }

    private boolean processQueueItem( QueuedShareItem queueItem ) {
        boolean success = false;
        if( queueItem == null ) {
            return false;
        }
        Object obj;
        // Feed items are looked up in the local store by oid instead of taken from the queue item;
        // the result is null if no such feed item exists.
        if( "feed_items".equals(queueItem.getTableName())) {
            obj = FeedItem.findFirstByOid( queueItem.getOid() );
        } else {
            obj = queueItem.getItem();
        }
        JSONObject paramsToSend = null;
        // Objects that are not IUpSyncable keep null params.
        if( obj instanceof IUpSyncable ) {
            paramsToSend = getParamsForSyncObject( (IUpSyncable) obj, true );
        }
        CompassHttpResult result = null;
        switch( queueItem.getMethod() ) {
            case PUT:
                // A PUT or POST whose object is gone returns before any request; the item has
                // already been polled, so it is dropped.
                if( obj == null ) {
                    return false;
                }
                result = CompassHttpClient.getInstance().synchronousPut(queueItem.getUrl(), paramsToSend);
                break;
            case POST:
                if( obj == null ) {
                    return false;
                }
                result = CompassHttpClient.getInstance().synchronousPost(queueItem.getUrl(), paramsToSend);
                break;
            case DELETE:
                // DELETE is sent even when obj is null. The local delete happens only after the
                // hub reports no error, and nulling obj makes resetLastUpSyncDate below return
                // early.
                result = CompassHttpClient.getInstance().synchronousDelete( queueItem.getUrl(), null );
                if( result.getError() == null ) {
                    if( obj instanceof SyncObject) {
                        ((SyncObject)obj).delete();
                    }
                    obj = null;
                }
                break;
        }
        // result stays null only if the method matched none of the three cases; such an item
        // counts as a failure without logging.
        if( result != null ) {
            if( result.getError() != null ) {
                String errorMessageToLog = String.format("upsync failed with hubError=%s queueItem=%s", result.getError().getHubErrorMessage(), queueItem.toString());
                CCLogger.error(TAG, "processQueueItem", errorMessageToLog);
                boolean shouldRetry = processFailureResult( result.getError() );
                if( shouldRetry ) {
                    // Re-enqueued through the cache's insertion rules, so a newer item queued for
                    // the same oid can win over it.
                    cache.enqueue( queueItem );
                    // We probably lost connectivity, stop trying to sync
                    abandonSync = true;
                } else if( result.getError().getStatusCode() == HubError.HubErrorCode.ITEM_NOT_FOUND &&
                        obj instanceof ScheduleItemInvitee ) {
                    // ITEM_NOT_FOUND for an invitee: look up its parent session in the local store
                    // by the invitee's session OID.
                    SyncObject sessionObject = SyncObject.findFirstByOid(
                            ScheduleItem.class,
                            ((ScheduleItemInvitee) obj).getScheduleItemOID() );

                    if( sessionObject != null ) {
                        // The invitee's session still exists locally, so requeue the invitee for
                        // the next sync; this one stops, or it would send the invitee again and again
                        queueItem.setUpdateDateToCurrentDate();
                        cache.enqueue( queueItem );
                        abandonSync = true;
                    }
                }
            } else {
                // Feed items get lastUpSync as their updatedAt and are saved; other objects get it
                // as lastSync and then their onSyncSuccess callback.
                if( obj instanceof FeedItem) {
                    FeedItem obj1 = ((FeedItem) obj);
                    obj1.setUpdatedAt( lastUpSync );
                    obj1.save();
                } else {
                    resetLastUpSyncDate( (SyncObject) obj );
                    if( obj instanceof IUpSyncable ) {
                        ((IUpSyncable)obj).onSyncSuccess( result );
                    }
                }
                success = true;
            }
        }
        return success;
    }

    // Returns a boolean indicating whether or not to try this sync again
    boolean processFailureResult( HubError hubError ) {
        // Only these four codes mean retry; any other error returns false, so the polled item is
        // not queued again.
        boolean shouldRetry = false;
        switch( hubError.getStatusCode() ) {
            case NETWORK_REQUEST_TIMEOUT:
            case GATEWAY_TIMEOUT:
            case DEVICE_OFFLINE:
            case UNAUTHORIZED_REQUEST:
                shouldRetry = true;
                break;
        }
        return shouldRetry;
    }

    private void resetLastUpSyncDate() {
        lastUpSync = new Date();
    }

    private void resetLastUpSyncDate( SyncObject object ) {
        // Nothing to update, e.g. after a successful delete
        if( object == null ) {
            return;
        }
        // setLastSync only sets the value; update writes it to the store.
        object.setLastSync( lastUpSync );
        object.update();
    }
}
