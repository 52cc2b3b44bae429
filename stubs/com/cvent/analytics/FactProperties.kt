// Stand-in for the vendor's core analytics SDK (com.cvent.analytics): a group of named properties,
// itself usable as a (nested object) property value.
package com.cvent.analytics

import org.json.JSONObject

open class FactProperties(val properties: Map<String, FactProperty>) : FactProperty() {
    override fun toJson(): Any {
        val json = JSONObject()
        for ((key, value) in properties) {
            json.put(key, value.toJson())
        }
        return json
    }
}
