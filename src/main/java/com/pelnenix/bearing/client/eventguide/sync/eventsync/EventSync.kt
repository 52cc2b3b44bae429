/*
 * Refreshes the currently selected event from the server as a sync task. sync picks the preview or
 * public path from the event's preview flag. Both paths build the same fetch URL and pass it to
 * updateEvent, which runs the GET in a named work block, caches the raw event JSON, stores the
 * hidden-events flag under a path-specific setting key, and saves the parsed event only while it
 * is still the selected one. The caller's messenger is kept on the instance so the done message
 * sent from inside that block reaches it, and the shared interrupt flag is checked once dispatch
 * returns.
 */
package com.pelnenix.bearing.client.eventguide.sync.eventsync

import android.os.Messenger
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.AppSetting
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.OpenedEvent
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.db.AppContentProvider
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.work
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException

class EventSync(private val interrupt: AtomicBoolean) : ISyncTask {

    /**
     * Kept on the instance because updateEvent's work block has no messenger parameter; each sync
     * call overwrites it, so the done message goes to the messenger of the latest call.
     */
    private var replyTo: Messenger? = null

    @Throws(InterruptedException::class)
    override fun sync() {
        // Runs the same sync with no messenger to notify.
        sync(null)
    }

    @Throws(InterruptedException::class)
    override fun sync(replyTo: Messenger?) {
        this.replyTo = replyTo

        val event: Event? = Event.getSelectedEvent()
        if (event == null) {
            // With no selected event there is nothing to fetch, so the done message is sent at
            // once.
            SyncTaskHelper.sendDoneMessage(this, replyTo)
        } else {
            if (event.isPreview) {
                syncPreviewEvent(event)
            } else {
                syncEvent(event)
            }
        }

        // Throws InterruptedException if the shared flag was set, either by interrupt() or by any
        // other holder of the same AtomicBoolean.
        checkInterrupt()
    }

    override fun interrupt() {
        interrupt.set(true)
    }

    /**
     * Returns the builder rather than a string so the preview path can add its extra query
     * parameter before converting, e.g. the event oid as a path segment plus timeframe=timeline.
     */
    private fun getEventSyncUrlBuilder(event: Event): CompassUriBuilder {
        val builder = CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL)
        builder.appendPath(event.oid)
        builder.appendQueryParameter("timeframe", "timeline")

        return builder
    }

    private fun syncPreviewEvent(event: Event) {
        // Users without preview rights get the done message without any request being made.
        if (!User.getInstance().canPreviewEvents()) {
            SyncTaskHelper.sendDoneMessage(this, replyTo)
            return
        }

        val previewEventFetchUrl = getEventSyncUrlBuilder(event).apply {
            appendQueryParameter("preview", "preview")
        }.toString()

        // The preview fetch sends the user's app access token as an extra header; a null token
        // means the header is skipped.
        updateEvent(
                previewEventFetchUrl,
                "has_hidden_events_in_preview",
                User.getInstance().appAccessTokenInfo?.accessToken
        )
    }

    private fun syncEvent(event: Event) {
        val eventFetchUrl = getEventSyncUrlBuilder(event).toString()

        updateEvent(
                eventFetchUrl,
                "has_hidden_events_in_public"
        )
    }

    private fun updateEvent(url: String, appSettingKey: String, alternateAccessToken: String? = null) {
        work("updateEvent") {
            // The Access-Token header is added only when a token was passed and headers() returned
            // a map.
            val futureResult = CompassHttpClient.getInstance().get(url, null, null).apply {
                alternateAccessToken?.let {
                    headers()?.put("Access-Token", it)
                }
            }.waitForResponse()

            when (futureResult) {
                is JsonHttpResult -> {
                    try {
                        val json = futureResult.json?.getJSONObject("event")
                        OpenedEvent(json).save() // update the cached json copy
                        val updatedEvent = Event.fromJSON(json)
                        // Tags the server copy with "S", in contrast to the "C" that
                        // CompassItem.createOrUpdate sets on client saves.
                        updatedEvent.updatedBy = "S"

                        val jsonResponse = futureResult.json
                        // optString yields an empty string when has_hidden_events is absent, and
                        // the value is stored under the key chosen by the calling path.
                        AppSetting.saveSettingValueForName(
                                jsonResponse?.optString("has_hidden_events"),
                                appSettingKey)

                        // check that we are still viewing the same event
                        if (Event.updateSelectedEvent(updatedEvent)) {
                            // The save and the content-provider notification happen only when
                            // updateSelectedEvent accepts the new copy, so observers of the event
                            // URI reload just for the event still on screen.
                            updatedEvent.save()
                            ApplicationDelegate.getContext().contentResolver.notifyChange(
                                AppContentProvider.getEventUri(updatedEvent), null
                            )
                        }

                    } catch (e: JSONException) {
                        // A parse failure is only logged; the done message below is still sent.
                        CCLogger.error(
                            TAG,
                            "updateEvent",
                            "Error converting json to event object - $futureResult",
                            e
                        )
                    }
                }

                is ErrorHttpResult -> {
                    CCLogger.error(
                        TAG,
                        "updateEvent",
                        "Authentication failure updating headers for access token",
                        futureResult.error?.exception
                    )
                }
            }
            // Sent after JSON, error or any other result type, so the caller is notified however
            // the request ended.
            SyncTaskHelper.sendDoneMessage(this@EventSync, this@EventSync.replyTo)
        }
    }

    @Throws(InterruptedException::class)
    fun checkInterrupt() {
        if (interrupt.get()) {
            throw InterruptedException()
        }
    }

    companion object {
        private const val TAG = "EventSync"
    }
}
