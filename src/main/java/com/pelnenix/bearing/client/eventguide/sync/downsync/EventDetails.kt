/*
 * Builds a cold Flow that, once collected, fetches one event's details and emits a single big-sync
 * EventDownloadRequest. It throws SyncException for an error reply, an empty reply or a reply
 * without an event object. Nothing runs until the flow is collected, and an empty oid gives null
 * instead of a flow.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync

import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Fetches an event's details (EVENT_DETAILS_V2/<oid>) and turns them into a big-sync
 * (task type 4) download request for the database the down-sync's row counts named (else the
 * event's own database package).
 */
object EventDetails {

    private const val TASK_TYPE_BIG_SYNC = 4

    @JvmStatic
    fun fetchDownloadRequest(eventOid: String): Flow<EventDownloadRequest>? {
        if (eventOid.isEmpty()) return null
        return flow {
            val selected = Event.getSelectedEvent()
            val builder = CompassUriBuilder(CompassUriBuilder.UrlType.EVENT_DETAILS_V2)
            builder.appendPath(eventOid)
            // The preview parameter is added only when the requested event is the selected one and
            // that event is a preview.
            if (selected != null && eventOid == selected.oid && selected.isPreview) {
                builder.appendQueryParameter("preview", "preview")
            }
            val request = CompassHttpClient.getInstance().get(builder.toString(), null, null)
            // An Access-Token header is added only when the request has a header map without one
            // and the user holds a token for this event.
            request.headers()?.let { headers ->
                if (!headers.containsKey("Access-Token")) {
                    User.getInstance().getAccessTokenForEvent(eventOid)?.let { headers["Access-Token"] = it }
                }
            }
            when (val result = request.waitForResponse()) {
                is JsonHttpResult -> {
                    val eventJson = result.json?.optJSONObject("event")
                        ?: throw SyncException("event details without an event")
                    val downloadRequest = EventDownloadRequest.Builder(eventOid).apply {
                        // An empty key or the text "null" counts as no key, and the builder is
                        // then given none.
                        eventJson.optString("package_encryption_key").takeIf { it.isNotEmpty() && it != "null" }
                            ?.let { packageEncryptionKey(it) }
                        // The database the sync's answer named comes first; the event's own package
                        // URL is the fallback.
                        (DownSyncHelper.lastDatabaseDownloadUrl?.takeIf { it.isNotEmpty() }
                            ?: eventJson.optString("database_url").takeIf { it.isNotEmpty() && it != "null" })
                            ?.let { databaseUrl(it) }
                        taskType(TASK_TYPE_BIG_SYNC)
                        eventJSON(eventJson)
                    }.build()
                    // Exactly one request is emitted; every error case throws before this point.
                    emit(downloadRequest)
                }
                is ErrorHttpResult -> throw SyncException("event details request failed", result.error?.exception)
                else -> throw SyncException("event details request returned nothing")
            }
        }
    }
}
