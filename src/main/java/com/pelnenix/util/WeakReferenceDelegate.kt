/*
 * Kotlin property delegate that keeps only a WeakReference to the assigned value, so each read
 * returns the referent, or null once it has been collected.
 */
package com.pelnenix.util

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property delegate that holds its value weakly, so reading it gives null once the value has
 * been collected: `val context: Context? by weakReference(context)`.
 */
fun <T> weakReference(value: T? = null): ReadWriteProperty<Any?, T?> = WeakReferenceDelegate(value)

private class WeakReferenceDelegate<T>(value: T?) : ReadWriteProperty<Any?, T?> {
    // A null value stores no reference at all and each set replaces the old one; thisRef is
    // ignored, so one delegate instance serves one property.
    private var reference: WeakReference<T>? = value?.let { WeakReference(it) }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference?.get()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        reference = value?.let { WeakReference(it) }
    }
}
