package com.pelnenix.util.analytics

import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import org.json.JSONObject

/**
 * Every call locks on the shared API instance, so concurrent callers on different threads run one
 * at a time against it.
 */
class MixpanelSharedTracker(private val api: MixpanelAPI) : SharedTracker {
    init {
        pointAtServer()
    }

    override fun flush() {
        // Flushing holds the same lock as track, so no event is queued while the flush is running.
        synchronized(api) {
            pointAtServer()
            api.flush()
        }
    }

    override fun identify(distinctId: String) {
        synchronized(api) {
            api.identify(distinctId)
        }
    }

    override fun identifyPeople(distinctId: String) {
        synchronized(api) {
            api.people.identify(distinctId)
        }
    }

    override fun registerSuperProperties(properties: JSONObject) {
        synchronized(api) {
            api.registerSuperProperties(properties)
        }
    }

    override fun track(eventName: String, properties: JSONObject) {
        synchronized(api) {
            pointAtServer()
            api.track(eventName, properties)
        }
    }

    override fun unregisterSuperProperty(superPropertyName: String) {
        synchronized(api) {
            api.unregisterSuperProperty(superPropertyName)
        }
    }

    /**
     * Mixpanel sends to the app's analytics host ("<analytics>" in the host table), looked up again
     * before each send as the host table does, so it follows the server URL set after start-up.
     */
    private fun pointAtServer() {
        api.setServerURL(CompassUriBuilder("<analytics>").toString())
    }
}
