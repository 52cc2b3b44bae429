// Stand-in for the vendor's core analytics SDK (com.cvent.analytics), which has no public
// artifact. Written from the app's calls: typed fact property values and the `toProp` builders.
package com.cvent.analytics

import org.json.JSONObject

/** One property value of a fact; [toJson] gives what is sent. */
abstract class FactProperty {
    abstract fun toJson(): Any
}

class StringFactProperty(val value: String?) : FactProperty() {
    override fun toJson(): Any = value ?: JSONObject.NULL
}

class BooleanFactProperty(val value: Boolean?) : FactProperty() {
    override fun toJson(): Any = value ?: JSONObject.NULL
}

class LongFactProperty(val value: Long?) : FactProperty() {
    override fun toJson(): Any = value ?: JSONObject.NULL
}

/** A null nested object. */
object NullFactProperty : FactProperty() {
    override fun toJson(): Any = JSONObject.NULL
}

fun String.toProp(value: String?): Pair<String, FactProperty> = this to StringFactProperty(value)

fun String.toProp(value: Boolean?): Pair<String, FactProperty> = this to BooleanFactProperty(value)

fun String.toProp(value: Long?): Pair<String, FactProperty> = this to LongFactProperty(value)

fun String.toProp(value: FactProperties?): Pair<String, FactProperty> = this to (value ?: NullFactProperty)
