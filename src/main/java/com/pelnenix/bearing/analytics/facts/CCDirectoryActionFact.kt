package com.pelnenix.bearing.analytics.facts

import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp

/**
 * An action on an event in the event directory (open, download, ...). It is the one fact still
 * sent in the "core_analytics_single_fact" mode.
 */
@Suppress("VisibleForTests")
class CCDirectoryActionFact(
    item: CCDirectoryActionItem
) : CoreAnalyticsFact(
    "cc_directory_action",
    properties = mapOf(
        "item".toProp(item)
    )
)
