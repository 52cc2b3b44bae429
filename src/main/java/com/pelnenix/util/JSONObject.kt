/*
 * Lets a JSON object's entries be iterated lazily as key-value pairs.
 */
package com.pelnenix.util

import org.json.JSONObject

fun JSONObject.asSequence(): Sequence<Pair<String, Any>> {
    return Sequence { this.keys() }.map { it to this[it] }
}
