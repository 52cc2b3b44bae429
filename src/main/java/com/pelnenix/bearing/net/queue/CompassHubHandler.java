package com.pelnenix.bearing.net.queue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.model.Rating;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CallbackRequestFactory;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.cvent.oss.android.util.ThreadUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handler of server requests to the HUB. Requests are sent immediately when possible; otherwise
 * they are enqueued for a later upsync.
 */
public class CompassHubHandler {
    private static final String TAG = CompassHubHandler.class.getSimpleName();

    /**
     * Sends a DELETE for the object, or queues it when handleLater holds it back. Returns true
     * only if the request was issued now. A DeletedItem record is saved first, and a failure there
     * is logged only, so the delete still goes ahead.
     */
    public boolean doDelete(String url, SyncObject object) {
        //mark this item as deleted.
        SyncObject deletedItem = DeletedItem.from(object);
        try {
            deletedItem.save();
        } catch (Exception e) {
            CCLogger.error(TAG, "doDelete", String.format("Error saving deleted item [deletedItem=%s]. Error message = %s", deletedItem, e.getLocalizedMessage()), e);
        }
        // The queued item carries the original object, not the DeletedItem. Its JSON form is also
        // the request body when the request is sent now.
        QueuedShareItem item = new QueuedShareItem(QueuedShareItem.Method.DELETE, url, object);
        // No callback is passed, so a deferred delete reports nothing to the caller beyond the
        // false return.
        if (handleLater(null, item)) {
            return false;
        }
        doRequest(Request.Method.DELETE, url, null, item.toJSON());
        return true;
    }

    /**
     * Sends a PUT, or queues it. Params are built only for IUpSyncable objects; any other object
     * is sent with a null body.
     */
    public boolean doUpdate(String url, SyncObject object, HttpClientResultCallback callback, boolean incrementConsumptionCount) {
        // Params are built before the queue check, so a queued update still computes them even
        // though they are then dropped.
        JSONObject params = object instanceof IUpSyncable ? UpSyncHelper.getParamsForSyncObject((IUpSyncable) object, incrementConsumptionCount) : null;
        if(handleLater(callback, new QueuedShareItem(QueuedShareItem.Method.PUT, url, object))) {
            return false;
        }
        doRequest(Request.Method.PUT, url, callback, params);
        return true;
    }

    public void doCreate(String url, SyncObject object) {
        doCreate(url, object, null);
    }

    /**
     * Sends a POST, or queues it. Creates never increment the consumption count, so false is
     * always passed here.
     */
    public boolean doCreate(String url, SyncObject object, HttpClientResultCallback callback) {
        JSONObject params = object instanceof IUpSyncable ? UpSyncHelper.getParamsForSyncObject((IUpSyncable) object, false) : null;
        if (handleLater(callback, new QueuedShareItem(QueuedShareItem.Method.POST, url, object))) {
            return false;
        }
        doRequest(Request.Method.POST, url, callback, params);
        return true;
    }

    private void doRequest(int method, String url, HttpClientResultCallback callback, JSONObject params) {
        doRequest(method, url, callback, params, new HashMap<>());
    }

    /**
     * Every request gets an 8000 ms initial timeout, with Volley's default retry count and backoff
     * multiplier.
     */
    private void doRequest(int method, String url, HttpClientResultCallback callback, JSONObject params, Map<String, String> headers) {
        NetworkQueue.CallbackRequest request = CallbackRequestFactory.createRequest(method, url, callback, params);
        request.addAllHeaders(headers);
        request.setRetryPolicy(new DefaultRetryPolicy(8000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    /**
     * Detects whether or not the network activity should result directly in communication with the
     * server or if the action should result in being rejected outright of stored in the Database
     * for later communication with the server.
     *
     * @param callback A callback that can be used for notification of finish or error in the process of handling
     *                 the item.
     * @param item     Enqueueable item that can be persisted in the database for later processing.
     * @return true if the network activity should be stored in the DB, false if it is attempt to communicate
     * immediately.
     */
    protected boolean handleLater(@Nullable HttpClientResultCallback callback, @NonNull QueuedShareItem item) {
        // The conditions are checked in order, so the first failing one decides the error code:
        // offline beats unauthenticated, and unauthenticated beats blocked.
        boolean isNetworkAvailable = NetworkAvailabilityCheck.isNetworkAvailable();
        boolean isAuthenticated = AuthenticationHelper.isAuthenticated();
        boolean blocked = blockedFromSyncForType(item);
        if (!isNetworkAvailable || !isAuthenticated || blocked) {
            HubError e = new HubError();
            if (!isNetworkAvailable) {
                e.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
            } else if (!isAuthenticated) {
                e.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
            } else {
                e.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                e.setHubErrorMessage("Blocked from sync for this type of action.");
            }
            // The callback is notified on the main thread and runs after this method has already
            // returned true. A null callback just skips the notification.
            ThreadUtil.runOnMainThread(() -> {
                if (callback != null) {
                    callback.didFinishWithError(e);
                }
            });
            // Each of the three cases, including a blocked Rating, still queues the item for a
            // later upsync; nothing is discarded here.
            SynchronizationClient.getInstance().enqueueUpsyncItem(item);
            return true;
        }
        return false;
    }

    /**
     * Determines if this action can be performed or if it should be queued.
     * The only time it should be queued is if the current user is blocked from the
     * selected event and a {@link Rating} is attempted to be published.
     *
     * @param item Action going to be published to the HUB.
     * @return If an item describing a POST, PUT, or DELETE action should be queued instead of issuing
     * the action up to the HUB immediately.
     */
    private boolean blockedFromSyncForType(QueuedShareItem item) {
        // Only Rating items are ever blocked, and only for the currently selected event.
        String selectedEventOid = Event.getSelectedEventOid();
        return User.getInstance().isBlockedFromEvent(selectedEventOid)
                && item.getItem() instanceof Rating;
    }
}
