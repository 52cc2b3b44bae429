/*
 * Supplies the analytics base properties: the environment, a fixed UI version of "1.0", and layout
 * and app oid as custom entries.
 */
package com.pelnenix.bearing.analytics

import com.cvent.analytics.CoreAnalyticsBaseProperties
import com.cvent.analytics.toProp

class CCBaseProperties(
    environment: String,
    appOid: String,
    layout: String
) : CoreAnalyticsBaseProperties(
    environment = environment,
    uiVersion = "1.0",
    customBaseProperties = mapOf(
        "layout".toProp(layout),
        "app_oid".toProp(appOid)
    )
)
