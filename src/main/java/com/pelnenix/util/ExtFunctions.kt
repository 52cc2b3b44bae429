/*
 * Small helpers for reading cursor columns, naming per-event preferences, quoting strings, setting
 * a calendar hour and walking cursor rows.
 */
package com.pelnenix.util

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.Event
import java.util.Calendar

fun Cursor.getStringOrNull(columnName: String): String? {
    // getColumnIndex gives -1 for an unknown column, which becomes null before getString runs.
    return this.getColumnIndex(columnName).takeIf { it >= 0 }?.let(this::getString)
}

fun Cursor.getStringOrEmpty(columnName: String): String {
    // A missing column and a SQL NULL value both give an empty string.
    return this.getColumnIndex(columnName)
        .takeIf { it >= 0 && !this.isNull(it) }
        ?.let(this::getString) ?: ""
}

/**
 * Returns a SharedPreferences object containing shared preferences for the currently selected event.
 */
fun Context.getEventSharedPreferences(): SharedPreferences {
    val oid = this.getString(R.string.cc_application_oid);

    val eventOid = Event.getSelectedEventOid();

    // App oid 7 and event oid 42 give pelnenix_app_preferences_app7_event42, so each event keeps
    // separate settings.
    val prefsName = String.format("pelnenix_app_preferences_app%s_event%s", oid, eventOid);

    return this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
}

/**
 * Returns this string wrapped in single quotes.
 */
val String.singleQuoted: String
    get() = StringBuilder().append("'").append(this).append("'").toString()

fun Cursor.copySparseContentsTo(contents: ContentValues, vararg keys: String) {
    for (key in keys)
        contents.put(key, this.getStringOrNull(key))
}

fun Calendar.setHourOfDay(value: Int) = this.set(Calendar.HOUR_OF_DAY, value)

fun greaterThan(x: Int, y: Int) = x > y

fun greaterThanOrEqual(x: Int, y: Int) = x >= y

/**
 * Each element is this same cursor at its current row, so read values before advancing; every
 * iteration restarts from the first row.
 */
fun Cursor.asSequence(): Sequence<Cursor> = sequence {
    if (moveToFirst()) {
        do {
            yield(this@asSequence)
        } while (moveToNext())
    }
}
