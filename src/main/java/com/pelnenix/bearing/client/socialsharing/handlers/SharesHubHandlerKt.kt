/*
 * Posts a CompassItem to the V3 shares endpoint, seen from Java as SharesHubHandlerKt.add, only
 * for a signed-in user with a selected event oid. The given callback hears only that the request
 * started or was refused; the reply goes to SharesHubHandlerCallback.
 */
@file:JvmName("SharesHubHandlerKt")

package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback
import com.pelnenix.util.CCLogger
import org.json.JSONObject

fun add(item: CompassItem?, shareCallback: HttpClientResultCallback<Any>) {
    val selectedEventOid = Event.getSelectedEventOid()
    when {
        AuthenticationHelper.isAuthenticated() && selectedEventOid != null -> {
            shareCallback.didStartRequest()
            val uri = CompassUriBuilder(CompassUriBuilder.UrlType.V3_SHARES_URL).toString()
            // An item whose shareType equals the PHOTO name stores hadPhoto true; any other type,
            // or a null item, stores false.
            val context = JSONObject()
                .put("hadPhoto", (item?.shareType == CompassItem.ShareType.PHOTO.name))

            val request = CompassHttpClient.getInstance()
                .post(uri, item?.syncable, context)

            request.retryable(selectedEventOid)
            request.dispatch(SharesHubHandlerCallback::class.java)
        }
        else -> {
            // A null item gets no error and no log; a missing event oid is reported with the same
            // UNAUTHORIZED_REQUEST code as a signed-out user.
            item?.let {
                shareCallback.didFinishWithError(HubError().also {
                    it.statusCode = HubError.HubErrorCode.UNAUTHORIZED_REQUEST
                })
                CCLogger.warn("SharesHubHandler","add", "could not add compass item.  user is not logged in! compassItem = $item")
            }
        }
    }
}
