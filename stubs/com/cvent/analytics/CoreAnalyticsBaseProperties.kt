// Stand-in for the vendor's core analytics SDK (com.cvent.analytics): properties sent with every
// fact.
package com.cvent.analytics

open class CoreAnalyticsBaseProperties(
    val environment: String,
    val uiVersion: String,
    val customBaseProperties: Map<String, FactProperty> = emptyMap()
) {
    fun toMap(): Map<String, FactProperty> =
        mapOf("environment".toProp(environment), "ui_version".toProp(uiVersion)) + customBaseProperties
}
