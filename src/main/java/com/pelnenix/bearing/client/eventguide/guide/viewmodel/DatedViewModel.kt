/*
 * Holds display fields for a dated item and builds date and time formatters. The formatters show
 * times in the selected event's preferred time zone when one is given. Each getter returns a new
 * SimpleDateFormat, so callers may keep or change it without affecting others.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.annotation.SuppressLint
import android.text.format.DateFormat
import android.view.View
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

abstract class DatedViewModel {
    var dayOfWeek = ""
    var timeInfo1 = ""
    var timeInfo2 = ""
    var name = ""
    var locationName = ""

    var showDayOfWeek = true
    var showLocation = true
    var showBottomPadding = true

    /**
     * Does nothing unless a subclass overrides it.
     */
    open fun navigateToDetailPage(view: View) {}
    @SuppressLint("SimpleDateFormat")
    fun getDateFormat(): SimpleDateFormat {
        val format = SimpleDateFormat("MMM d", Locale.getDefault())
        val preferred: TimeZone? = TimeZoneDisplay.getPreferredTimeZone(Event.getSelectedEvent())
        preferred?.let {
            format.timeZone = it
        }
        return format
    }

    @SuppressLint("SimpleDateFormat")
    fun getTimeFormat(): SimpleDateFormat {
        // Follows the device's 12- or 24-hour setting, giving for example 14:05 or 2:05 PM.
        val format: SimpleDateFormat = if (DateFormat.is24HourFormat(ApplicationDelegate.getContext())) {
            SimpleDateFormat("HH:mm", Locale.getDefault())
        } else {
            SimpleDateFormat("h:mm a", Locale.getDefault())
        }
        val preferredTimeZone: TimeZone? = TimeZoneDisplay.getPreferredTimeZone(Event.getSelectedEvent())
        preferredTimeZone?.let {
            format.timeZone = it
        }
        return format
    }
}
