/*
 * Builds a "cc_user_action" fact holding the action string plus item and context objects. The item
 * object carries only its type, while the context object carries an area, a type, a ref and the
 * external ref and source. The context ref fields may be null, but the action, item type, context
 * type and area may not.
 */
package com.pelnenix.bearing.analytics.facts

import com.pelnenix.bearing.analytics.CCAnalyticsCommonData
import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp

@Suppress("VisibleForTests")
class CCUserActionFact(
    action: String,
    itemType: String,
    contextType: String,
    area: String,
    contextRef: String?,
    contextExtRef: String?,
    contextExtSource: String?
) : CoreAnalyticsFact(
    "cc_user_action",
    properties = mapOf(
        "action".toProp(action),
        "item".toProp(object: CCAnalyticsCommonData(
            null, itemType, null, null, null
        ) {}),
        "context".toProp(object: CCAnalyticsCommonData(
            area,
            contextType,
            contextRef,
            contextExtRef,
            contextExtSource
        ) {})
    )
)
