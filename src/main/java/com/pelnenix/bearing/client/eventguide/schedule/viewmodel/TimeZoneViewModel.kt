/*
 * Decides which time zone a schedule screen for one event uses and what its header says. The
 * preferred zone is fetched from TimeZoneDisplay on every read. The selected day is parsed from a
 * spinner lookup value in that zone, and the header names the zone's long display name for that
 * day. A factory builds the view model reflectively for one event.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Language
import com.pelnenix.bearing.client.model.TimeZoneDisplay

import java.util.Date
import java.util.TimeZone

import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

/**
 * Holds which time zone a schedule screen shows its times in (the event's or the device's, as
 * chosen in [TimeZoneDisplay]) and the header text naming that zone for the selected date.
 */
open class TimeZoneViewModel(val event: Event) : ViewModel() {

    /** The zone times are displayed in; read each time since the user can switch it. */
    val preferredTimeZone: TimeZone
        get() = TimeZoneDisplay.getPreferredTimeZone(event)

    /** The day being shown; null for the before/after event pages or when none is chosen. */
    open var selectedDate: Date? = null

    /**
     * Sets [selectedDate] from a date spinner lookup value (format
     * [ScheduleDateSpinnerViewModel.DATE_KEY_FORMAT]); other values such as the before/after
     * event labels clear it.
     */
    fun setSelectedDateValue(dateValue: String?) {
        // Parsed in the zone preferred at this moment; switching zones later does not reparse the
        // stored instant.
        selectedDate = parseDateKey(dateValue)
    }

    /**
     * @return e.g. "Times shown in Central European Standard Time", or null when the event does
     * not show time zones
     */
    open fun getTimeZoneHeaderText(): String? {
        // A disabled time zone display gives null, which makes shouldDisplayHeader return false.
        if (!TimeZoneDisplay.isTimeZoneDisplayEnabled(event)) {
            return null
        }
        val zone = preferredTimeZone
        // Without a selected day, the current time decides whether the daylight or the standard
        // name is used. For example, a winter date in a zone with summer time gives the standard
        // name.
        val date = selectedDate ?: Date()
        val zoneName = zone.getDisplayName(zone.inDaylightTime(date), TimeZone.LONG, Language.defaultLocale)
        return ApplicationDelegate.getContext().getString(R.string.schedule_time_zone_header, zoneName)
    }

    fun shouldDisplayHeader(): Boolean = !getTimeZoneHeaderText().isNullOrEmpty()

    /** Whether the user may switch between event and device time. */
    fun isTimeZoneAdjustmentEnabled(): Boolean = TimeZoneDisplay.isTimeZoneDisplayEnabled(event)

    private fun parseDateKey(dateValue: String?): Date? {
        if (dateValue.isNullOrEmpty()) {
            return null
        }
        // Strings that do not fit the lookup format, such as the before/after event labels, make
        // Joda-Time throw IllegalArgumentException and become null.
        return try {
            DateTimeFormat.forPattern(ScheduleDateSpinnerViewModel.DATE_KEY_FORMAT)
                .withLocale(Language.defaultLocale)
                .withZone(DateTimeZone.forTimeZone(preferredTimeZone))
                .parseDateTime(dateValue)
                .toDate()
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}

/**
 * Builds a [TimeZoneViewModel] (or a subclass with an (Event) constructor) for one event.
 */
class TimeZoneViewModelFactory(private val event: Event) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The class must have a public constructor that takes exactly one Event; reflection errors
        // propagate to the caller.
        return modelClass.getConstructor(Event::class.java).newInstance(event)
    }
}
