/*
 * Builds a "cc_navigation_action" fact with two nested objects. The item object carries only a
 * type and a ref, and the context object carries an area, a type and a ref. External ref and
 * source are always null in both.
 */
package com.pelnenix.bearing.analytics.facts

import com.pelnenix.bearing.analytics.CCAnalyticsCommonData
import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp

@Suppress("VisibleForTests")
class CCNavigationActionFact(
    itemType: String,
    itemRef: String,
    contextArea: String,
    contextType: String?,
    contextRef: String?
) : CoreAnalyticsFact(
    "cc_navigation_action",
    properties = mapOf(
        "item".toProp(object: CCAnalyticsCommonData(
            null, itemType,
            itemRef, null, null
        ) {}),
        "context".toProp(object: CCAnalyticsCommonData(
            contextArea,
            contextType,
            contextRef, null, null
        ) {})
    )
)
