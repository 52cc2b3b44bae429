/*
 * Lets a Parcelize class carry a nullable JSONObject. It is written as its JSON text or a null
 * string and read back by parsing; null text and unreadable text both come back as null.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download

import android.os.Parcel
import kotlinx.parcelize.Parceler
import org.json.JSONException
import org.json.JSONObject

/**
 * Writes a nullable JSONObject into a Parcel as its JSON text.
 */
object JSONParceler : Parceler<JSONObject?> {
    override fun create(parcel: Parcel): JSONObject? {
        val text = parcel.readString() ?: return null
        return try {
            JSONObject(text)
        } catch (e: JSONException) {
            null
        }
    }

    override fun JSONObject?.write(parcel: Parcel, flags: Int) {
        parcel.writeString(this?.toString())
    }
}
