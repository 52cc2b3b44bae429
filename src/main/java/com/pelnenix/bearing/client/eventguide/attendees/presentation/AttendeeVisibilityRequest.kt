/*
 * Sends a PATCH that sets the current user's visibility on an event's attendee list, then copies
 * the server's answer into the locally stored attendee. toggleShowOnAttendeeList reports the start
 * synchronously, runs the request, user sync and local save on the IO dispatcher, and reports
 * success or failure back in the caller's scope. makeAttendeeVisibleInList runs this inside a
 * named work coroutine with show set to true.
 */
package com.pelnenix.bearing.client.eventguide.attendees.presentation

import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Toggles the visibility of the user's attendee contact entry on
 * attendee lists with a PATCH request.
 */
class AttendeeVisibilityRequest(val eventOid: String, val callback: AttendeeVisibilityRequest.IAttendeeVisibilityCallback?) {
    companion object {
        /**
         * Will make the current user visible as a contact on attendee lists
         */
        fun makeAttendeeVisibleInList(eventoid: String, callback: IAttendeeVisibilityCallback?) {
            work(name ="make attendee visible in list") {
                AttendeeVisibilityRequest(eventoid, callback).toggleShowOnAttendeeList(true, this)
            }
        }
    }


    /**
     * Runs the network request on the IO dispatcher and reports the result to the callback
     * in the given scope.
     */
    fun toggleShowOnAttendeeList(show: Boolean, coroutineScope: CoroutineScope) {

        // With an empty event oid the method returns before onRequestStart, so the callback gets
        // no calls at all.
        if (this.eventOid.isEmpty()) {
            return
        }

        callback?.onRequestStart()

        coroutineScope.launch {
            // Background work
            val jsonResult = withContext(Dispatchers.IO) {
                val url = getAttendeeVisibilityUrl().toString()
                // The body has the shape {"profile":{"visible":show}}.
                val params = JSONObject()
                val profileParams = JSONObject()
                profileParams.put("visible", show)
                params.put("profile", profileParams)
                // waitForResponse blocks this IO thread until the response arrives.
                val result: HttpResult =
                    CompassHttpClient.getInstance().patch(url, params, null).waitForResponse()

                // Only a JSON result counts as success; any other result becomes null and is
                // reported as failure. A JSON body without a profile or ident still counts as
                // success but leaves local data untouched.
                if (result is JsonHttpResult) {
                    // Sync the user before updating the local attendee
                    runInterruptible { User.getInstance().updateSynchronously() }

                    result.json?.let {
                        it.optJSONObject("profile")?.let { profileJsonParams ->
                            val identity = profileJsonParams.optString("ident").takeUnless { it.isNullOrEmpty() }
                            identity?.let {
                                val attendee = SyncObject.findFirstByField(Attendee::class.java, "ident", identity)
                                attendee?.let {
                                    // Uses the visibility the server returned, falling back to the
                                    // requested value when that field is absent.
                                    attendee.visibleOnAttendeeList = profileJsonParams.optBoolean("visible", show)
                                    attendee.save()
                                    // Notifying the event's attendees URI lets anything observing
                                    // that content reload the attendee list.
                                    val uri = EventContentProvider.buildEntityUri(eventOid, "attendees").build()
                                    val context = ApplicationDelegate.getContext()
                                    context.contentResolver.notifyChange(uri, null)
                                }
                            }
                        }
                    }
                    result
                } else {
                    null
                }
            }

            // Back in the calling scope
            callback?.let { if (jsonResult != null) it.onRequestSucceeded() else it.onRequestFailed() }
            jsonResult
        }
    }

    fun getAttendeeVisibilityUrl() : CompassUriBuilder {
        return CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_VISIBILITY)
    }

    /**
     * Callers get onRequestStart first, then one of the other two once the launched request ends
     * normally.
     */
    interface IAttendeeVisibilityCallback {
        fun onRequestStart()
        fun onRequestSucceeded()
        fun onRequestFailed()
    }
}
