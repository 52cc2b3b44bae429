/*
 * Names which database code works on: one app-wide database, or a per-event database keyed by a
 * non-empty event id.
 */
package com.pelnenix.bearing.client.util.db

sealed class DBContext {
    class EventDb
    @JvmOverloads constructor(val eventOid: String, val packageEncryptionKey: String? = null) : DBContext() {
        init {
            require(eventOid.isNotEmpty()) { "eventOid must not be empty" }
            packageEncryptionKey?.also {
                require(it.isNotEmpty()) { "packageEncryptionKey must be null or not be empty" }
            }
        }
        // The encryption key is left out, so logs show only the event id.
        override fun toString() = "EventDb($eventOid)"
    }
    object AppDb : DBContext() {
        override fun toString() = "AppDb()"
    }
}
