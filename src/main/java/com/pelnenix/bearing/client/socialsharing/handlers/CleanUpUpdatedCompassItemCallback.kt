package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.HttpDispatch
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails
import com.pelnenix.util.coroutines.work

/**
 * This class is to be used specifically for notes.  When a compass item is updated, the item that
 * exists locally may no longer exist on the server - this callback listens
 * for an item not found error and then deletes the local copy of the item.
 */
class CleanUpUpdatedCompassItemCallback : HttpDispatch.Callback() {

    override fun onError(details: HttpRequestDetails, errorResult: ErrorHttpResult, willRetry: Boolean) {
        work("CleanUpUpdatedCompassItemCallback") {
            // Only an item-not-found error triggers cleanup; every other error leaves the local
            // item untouched.
            if (HubError.HubErrorCode.ITEM_NOT_FOUND == errorResult.error?.statusCode) {

                val body = details.body()
                // The request body is expected to wrap the item under a single top-level key, for
                // example {"note": {"oid": ...}}; first() throws if the body has no keys.
                val json = body?.run {
                    keys().asSequence().first()
                }?.let {
                    body.optJSONObject(it)
                }

                // get the oid param and clean up the item
                json
                        ?.optString("oid")
                        ?.let { (SyncObject.findFirstByOid(CompassItem::class.java, it) as? CompassItem)?.delete() }
            }
        }
    }
}
