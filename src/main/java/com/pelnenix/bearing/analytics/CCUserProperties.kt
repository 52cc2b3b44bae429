/*
 * Wraps the user ref, ext_ref and ext_source as fact properties. The open class lets the Empty
 * companion hold all three as null, for use when there is no user.
 */
package com.pelnenix.bearing.analytics

import com.cvent.analytics.FactProperties
import com.cvent.analytics.toProp

@Suppress("VisibleForTests")
open class CCUserProperties(
    ref: String?,
    extRef: String?,
    extSource: String?
) : FactProperties(
    mapOf(
        "ref".toProp(ref),
        "ext_ref".toProp(extRef),
        "ext_source".toProp(extSource)
    )
) {
    companion object Empty : CCUserProperties(
        null, null, null,
    )
}
