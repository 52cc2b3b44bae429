package com.pelnenix.bearing.analytics.facts

import com.pelnenix.bearing.analytics.CCAnalyticsCommonData
import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp

/**
 * Item carries only type and ref; context adds the area, with its type and ref allowed to be null.
 */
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
            type = itemType,
            ref = itemRef
        ) {}),
        "context".toProp(object: CCAnalyticsCommonData(
            area = contextArea,
            type = contextType,
            ref = contextRef
        ) {})
    )
)
