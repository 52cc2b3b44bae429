/*
 * Kotlin helpers for SavedStateHandle. getOrPut stores a default only when the key is absent and
 * returns what the handle holds. The getValue and setValue operators let a property read and write
 * the handle under its own name.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment

import androidx.lifecycle.SavedStateHandle

import kotlin.reflect.KProperty

/**
 * Returns the value stored under [key], storing [default] first when the key is absent.
 */
fun <T> SavedStateHandle.getOrPut(key: String, default: T): T? {
    if (!contains(key)) {
        set(key, default)
    }
    return get<T>(key)
}

/**
 * Lets a property be kept in the handle under its own name: `var title: String? by savedStateHandle`.
 */
operator fun <T> SavedStateHandle.getValue(thisRef: Any?, property: KProperty<*>): T? = get<T>(property.name)

operator fun <T> SavedStateHandle.setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
    set(property.name, value)
}
