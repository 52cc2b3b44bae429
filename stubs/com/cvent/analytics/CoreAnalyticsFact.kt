// Stand-in for the vendor's core analytics SDK (com.cvent.analytics): one named fact.
package com.cvent.analytics

open class CoreAnalyticsFact(val name: String, val properties: Map<String, FactProperty>)
