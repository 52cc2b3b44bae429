/*
 * Sends a note's create, update and delete requests through CompassHttpClient, each marked
 * retryable with the selected event's oid. The URL comes from the item's urlType, with its oid
 * appended for update and delete. Replies go to separate callbacks: UpdateAddedCompassItemCallback
 * refreshes the local item after an add, and CleanUpUpdatedCompassItemCallback deletes it when an
 * update finds the item gone on the server.
 */
package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.urlType
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.util.CCLogger
import org.json.JSONObject

class NotesSharingHubHandler {
    companion object {
        val TAG = NotesSharingHubHandler::class.java.simpleName

        @JvmStatic
        fun add(compassItem: CompassItem) {
            // When the user is not signed in, nothing is sent and only a warning is logged.
            when {
                AuthenticationHelper.isAuthenticated() -> {
                    val uri = CompassUriBuilder(compassItem.urlType).toString()
                    val request = CompassHttpClient.getInstance().post(uri, compassItem.syncable, null as JSONObject?)
                    request.retryable(Event.getSelectedEventOid())
                    request.dispatch(UpdateAddedCompassItemCallback::class.java)
                }
                else -> {
                    CCLogger.warn(TAG, "add", "could not add compass item.  user is not logged in! compassItem=$compassItem")
                }
            }
        }

        @JvmStatic
        fun update(compassItem: CompassItem?) {
            when {
                AuthenticationHelper.isAuthenticated() -> {
                    // A null item is ignored in both branches, so it leads to no request and no
                    // warning.
                    compassItem?.let {
                        val builder = CompassUriBuilder(it.urlType)
                        builder.appendEncodedPath(it.oid)
                        val uri = builder.toString()

                        val request = CompassHttpClient.getInstance().put(uri, it.syncable, null as JSONObject?)
                        request.retryable(Event.getSelectedEventOid())
                        request.dispatch(CleanUpUpdatedCompassItemCallback::class.java)
                    }
                }
                else -> {
                    compassItem?.let {
                        CCLogger.warn(TAG, "update", "could not update compass item.  user is not logged in! compassItem=$it")
                    }
                }
            }
        }

        fun deleteItem(compassItem: CompassItem) {
            val builder = CompassUriBuilder(compassItem.urlType)
            builder.appendEncodedPath(compassItem.oid)
            val uri = builder.toString()

            val request = CompassHttpClient.getInstance().delete(uri, null, null)
            request.retryable(Event.getSelectedEventOid())
            request.dispatch(null)
        }
    }
}
