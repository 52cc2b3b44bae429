/*
 * Converts an org.json object into plain Kotlin collections, with toMap and toList calling each
 * other so nested objects become maps and nested arrays become lists at every depth.
 */
package com.pelnenix.bearing.client.eventguide.messaging.util

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JsonUtil {

    @JvmStatic
    @Throws(JSONException::class)
    fun toMap(obj: JSONObject): Map<String, Any> {
        val map = HashMap<String, Any>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Scalars, including JSONObject.NULL, are stored as get returns them, and only
            // containers are converted.
            var value = obj.get(key)

            if (value is JSONArray) {
                value = toList(value)
            } else if (value is JSONObject) {
                value = toMap(value)
            }
            // HashMap does not keep the source object's key order.
            map[key] = value
        }
        return map
    }

    @JvmStatic
    @Throws(JSONException::class)
    private fun toList(array: JSONArray): List<Any> {
        val list = ArrayList<Any>()
        for (i in 0 until array.length()) {
            var value = array.get(i)
            if (value is JSONArray) {
                value = toList(value)
            } else if (value is JSONObject) {
                value = toMap(value)
            }
            list.add(value)
        }
        return list
    }
}
