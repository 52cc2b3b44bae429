/*
 * After an add succeeds, refreshes the local CompassItem from the reply, running inside work().
 * Request and reply are paired by the first top-level key of the request body, and the item is
 * found by the oid sent in the request.
 */
package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.update
import com.pelnenix.bearing.net.httpclient.HttpDispatch
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.coroutines.work

class UpdateAddedCompassItemCallback : HttpDispatch.Callback() {

    override fun onComplete(details: HttpRequestDetails, result: JsonHttpResult, willRetry: Boolean) {
        work("UpdateAddedCompassItemCallback") {
            // Example: for a body {k: {oid: X}} and a reply {k: {...}}, item X is updated from the
            // reply's k object; if any piece is missing, nothing changes.
            details.body()?.let { requestBody ->
                requestBody.keys().asSequence().first().let { key ->
                    result.json?.run {
                        optJSONObject(key)
                    }?.let { responseData ->
                        requestBody.optJSONObject(key)?.optString("oid")?.let { oid ->
                            (SyncObject.findFirstByOid(CompassItem::class.java, oid) as? CompassItem)?.update(responseData)
                        }
                    }
                }
            }
        }
    }
}
