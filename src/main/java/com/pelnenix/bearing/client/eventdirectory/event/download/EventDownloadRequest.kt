/*
 * Holds the parameters for an event package download as a Parcelable, so a request can be passed
 * between Android components. The Builder requires a non-empty event oid and lets callers set the
 * optional fields. Its key and URL setters reject empty strings, and build() copies every Builder
 * field into the private constructor. The event JSON is written through JSONParceler, because
 * JSONObject is not Parcelable.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download

import android.os.Parcelable

import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.WriteWith

import org.json.JSONObject

/**
 * Contains event package download request parameters
 */
@Parcelize
class EventDownloadRequest(
    val eventOid: String,
    val packageEncryptionKey: String?,
    val databaseUrl: String?,
    val directoryInfoUrl: String?,
    val isUserInitiated: Boolean,
    val taskType: Int,
    val eventJSON: @WriteWith<JSONParceler> JSONObject?
) : Parcelable {

    /**
     * Arguments are passed by position, so their order must match the primary constructor.
     * Otherwise the same-typed String fields would be swapped without any error.
     */
    private constructor(builder: Builder)
            : this(builder.eventOid,
                builder.packageEncryptionKey,
                builder.databaseUrl,
                builder.directoryInfoUrl,
                builder.isUserInitiated,
                builder.taskType,
                builder.eventJSON)

    class Builder(val eventOid: String) {

        var packageEncryptionKey: String? = null

        var databaseUrl: String? = null

        var directoryInfoUrl: String? = null

        // The setter is private and no Builder method changes it, so every request made through
        // Builder carries false.
        var isUserInitiated: Boolean = false
            private set

        // Stays 0 unless taskType() is called, and no range check is applied.
        var taskType: Int = 0

        var eventJSON: JSONObject? = null

        init {
            // isEmpty rejects only a zero-length oid, so a value made of spaces is accepted.
            if (eventOid.isEmpty()) {
                throw IllegalArgumentException("eventOid may not be blank")
            }
        }

        // These setters take non-null values and throw on an empty string. Skipping the call
        // leaves the field at its default of null.
        fun packageEncryptionKey(packageEncryptionKey: String): Builder {
            if (packageEncryptionKey.isEmpty()) {
                throw IllegalArgumentException("packageEncryptionKey may not be blank")
            }
            this.packageEncryptionKey = packageEncryptionKey
            return this
        }

        fun databaseUrl(databaseUrl: String): Builder {
            if (databaseUrl.isEmpty()) {
                throw IllegalArgumentException("databaseUrl may not be blank")
            }
            this.databaseUrl = databaseUrl
            return this
        }

        fun directoryInfoUrl(directoryInfoUrl: String): Builder {
            if (directoryInfoUrl.isEmpty()) {
                throw IllegalArgumentException("directoryInfoUrl may not be blank")
            }
            this.directoryInfoUrl = directoryInfoUrl
            return this
        }

        fun taskType(taskType: Int): Builder {
            this.taskType = taskType
            return this
        }

        // Unlike the string setters, this accepts null without validation, so it can clear a JSON
        // object set earlier.
        fun eventJSON(eventJSON: JSONObject?): Builder {
            this.eventJSON = eventJSON
            return this
        }

        fun build(): EventDownloadRequest {
            return EventDownloadRequest(this)
        }
    }
}
