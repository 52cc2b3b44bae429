/*
 * Records how long an event stayed open. An open timestamp stored per event oid in preferences is
 * read when the session ends, turned into a duration, and then reset to 0 so the same session is
 * not reported twice. Both helpers do nothing unless full integration is on, so in single-fact
 * mode timestamps are neither written nor consumed.
 */
package com.pelnenix.bearing.analytics.facts

import android.text.TextUtils
import com.pelnenix.bearing.analytics.CCAnalyticsCommonData
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp

@Suppress("VisibleForTests")
class CCSessionEndFact(
    duration: Long,
    itemType: String,
    itemRef: String?
) : CoreAnalyticsFact(
    "cc_session_end",
    properties = mapOf(
        "duration".toProp(duration),
        "item".toProp(object: CCAnalyticsCommonData(
            null, itemType,
            itemRef, null, null
        ) {})
    )
) {
    companion object {
        @JvmStatic
        fun logEventSessionEndDuration(eventOID: String?) {

            if(!ApplicationSettings.isFeatureEnabled("core_analytics_integration")) {
                return
            }

            val eventOpenTime =
                PreferencesHelper.getEventOpenedTimestamp(eventOID)
            // A zero or negative stored time means no open session, as after a reset, and an empty
            // or null oid is skipped. For example, opened at 1,000,000 ms with now at 1,300,000 ms
            // gives a duration of 300,000.
            if (!TextUtils.isEmpty(eventOID) && eventOpenTime > 0) {
                val eventTime =
                    System.currentTimeMillis() - eventOpenTime
                CCAnalyticsExtentions.trackFact {
                    CCSessionEndFact(
                        eventTime,
                        "event",
                        eventOID
                    )
                }
                // Resetting after tracking means a second call, without a new open time, tracks
                // nothing.
                setEventOpenedTimestamp(eventOID, 0)
            }
        }

        /**
         * Writes only under full integration, and passing 0 clears the stored open time.
         */
        @JvmStatic
        fun setEventOpenedTimestamp(eventOID: String?, timestamp: Long) {

            if(!ApplicationSettings.isFeatureEnabled("core_analytics_integration")) {
                return
            }

            PreferencesHelper.setEventOpenedTimestamp(eventOID, timestamp)
        }
    }
}
