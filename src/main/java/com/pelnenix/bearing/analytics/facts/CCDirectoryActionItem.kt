/*
 * Passes directory action item data to CCAnalyticsCommonData in the order area, type, ref, extRef,
 * extSource.
 */
package com.pelnenix.bearing.analytics.facts

import com.pelnenix.bearing.analytics.CCAnalyticsCommonData

/**
 * This value is used for Directory actions
 *
 */
@Suppress("VisibleForTests")
class CCDirectoryActionItem(
    area: String?,
    type: String?,
    ref: String?,
    extRef: String?,
    extSource: String?
) : CCAnalyticsCommonData(
    area,
    type,
    ref,
    extRef,
    extSource
) {
    /**
     * Fixes the type to "event", so (area, "abc", null, null) yields type "event" with ref "abc".
     */
    constructor(area: String?,
                ref: String?,
                extRef: String?,
                extSource: String?
    ) : this(
        area,
        "event",
        ref,
        extRef,
        extSource
    )
}
