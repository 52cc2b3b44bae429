/*
 * Page-view facts whose item area is fixed to "detail". The private constructor means they are
 * created only through track, which skips a page identical to the one tracked just before.
 */
package com.pelnenix.bearing.analytics.facts

import com.pelnenix.bearing.analytics.CCAnalyticsCommonData
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions
import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp

/**
 * CCPageViewFact is a structure that contains information about the context in which a user
 * engaged with a page.
 */
@Suppress("VisibleForTests")
class CCPageViewFact private constructor(
    type: String?,
    ref: String?,
    extRef: String?,
    extSource: String?
) : CoreAnalyticsFact(
    "cc_page_view",
    properties = mapOf(
        "item".toProp(object: CCAnalyticsCommonData(
            "detail",
            type,
            ref,
            extRef,
            extSource
        ) {})
    )
) {
    companion object {
        /**
         * Only the most recent key is kept, so the sequence A, B, A tracks three facts while A, A
         * tracks one.
         */
        private var lastFact: PageKey? = null

        @JvmStatic
        fun track(
            type: String?,
            ref: String?,
            extRef: String?,
            extSource: String?
        ) {
            PageKey(type, ref, extRef, extSource).let { newFact ->
                if (newFact != lastFact) {
                    // The key is updated before trackFact, so repeats are suppressed even when the
                    // flags block the fact from being sent.
                    lastFact = newFact
                    CCAnalyticsExtentions.trackFact {
                        CCPageViewFact(
                            type,
                            ref,
                            extRef,
                            extSource
                        )
                    }
                }
            }
        }

        /**
         * Holds just the identifying fields, so that duplicate checks compare values.
         */
        private data class PageKey(
            val type: String?,
            val ref: String?,
            val extRef: String?,
            val extSource: String?
        )
    }
}
