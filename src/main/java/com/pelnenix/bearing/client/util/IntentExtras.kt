@file:JvmName("IntentExtras")

package com.pelnenix.bearing.client.util

import android.content.Intent
import android.os.Parcelable

// Helper methods dealing with a nullable [Intent]

/**
 * Returns the [String] value in an [Intent] [Bundle] associated with the key, or null if no mapping
 * exists or [intent] is null.
 *
 * @param intent The [Intent] that may contain a [String] value in its associated [Bundle].
 * @param key The key of the [Bundle] property to retrieve.
 */
fun safeGetString(intent: Intent?, key: String) : String? {
    // Returns null when the intent is null or has no such extra.
    return intent?.getStringExtra(key)
}

/**
 * Returns the [Parcelable] value in an [Intent] [Bundle] associated with the key, or null if no mapping
 * exists or [intent] is null.
 *
 * @param intent The [Intent] that may contain a [Parcelable] value in its associated [Bundle].
 * @param key The key of the [Bundle] property to retrieve.
 */
fun safeGetParcelable(intent: Intent?, key: String) : Parcelable? {
    // Returns null when the intent is null or has no such extra.
    return intent?.getParcelableExtra(key)
}
