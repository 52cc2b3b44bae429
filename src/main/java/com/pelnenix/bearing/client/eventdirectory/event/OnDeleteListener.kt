/*
 * Attaches a delete listener to a LightWeightEvent through an extension property backed by one
 * shared map. The map is synchronized for use from several threads, and its weak keys let an entry
 * vanish once its event is no longer referenced.
 */
package com.pelnenix.bearing.client.eventdirectory.event

import com.pelnenix.bearing.client.model.LightWeightEvent
import java.util.Collections
import java.util.WeakHashMap

/**
 * Told when an item of a list is to be deleted.
 */
interface OnDeleteListener<T> {
    fun onDelete(item: T)
}

private val deleteListeners: MutableMap<LightWeightEvent, OnDeleteListener<LightWeightEvent>> =
    Collections.synchronizedMap(WeakHashMap())

/**
 * What deletes this event when the user deletes it from a list (held weakly, per event object).
 */
var LightWeightEvent.deleteListener: OnDeleteListener<LightWeightEvent>?
    get() = deleteListeners[this]
    set(value) {
        // Assigning null removes the entry rather than storing null.
        if (value == null) {
            deleteListeners.remove(this)
        } else {
            deleteListeners[this] = value
        }
    }
