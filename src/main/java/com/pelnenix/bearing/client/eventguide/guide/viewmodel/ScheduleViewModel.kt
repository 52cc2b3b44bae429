/*
 * Builds one schedule row from a database cursor. It parses the start and end timestamps, formats
 * the times and day of week into the inherited DatedViewModel fields, decides whether to show the
 * location, and looks up the linked session or appointment by oid. A click opens the session
 * detail page, or else the appointment detail page. Rows sort by start time and then by name, and
 * ItemsRandomizer identifies them by oid.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.database.Cursor
import android.net.Uri
import android.view.View
import com.pelnenix.bearing.client.eventguide.guide.util.ItemsRandomizer
import com.pelnenix.bearing.client.eventguide.myschedule.AppointmentDetailIntentBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.util.CCLogger
import com.pelnenix.util.date.DateUtility
import com.pelnenix.util.getStringOrEmpty
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ScheduleViewModel(
        cursor: Cursor,
        showDayOfWeek: Boolean = true,
        showBottomPadding: Boolean = true,
        locationDisplayMode: LocationDisplayMode = LocationDisplayMode.ALWAYS
) : DatedViewModel(), ItemsRandomizer.Identifiable, Comparable<ScheduleViewModel> {
    /**
     * Kept as a Date, not only as formatted text, so that compareTo can order rows by real time.
     */
    private val startDatetime: Date

    private val endDatetime: Date

    val startTime: String

    val endTime: String

    /**
     * Stays null when activity_oid is empty or no Session matches it.
     */
    var session: Session? = null
        private set

    private var scheduleItem: ScheduleItem? = null

    private var oid: String

    private var locationOid: String

    init {
        this.showDayOfWeek = showDayOfWeek
        this.showBottomPadding = showBottomPadding
        // Cursor timestamps are parsed with this pattern in the event's time zone; if the event
        // has none, an error is logged and the formatter keeps the device default zone.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).apply {
            Event.getSelectedEventTimeZone()?.let {
                timeZone = it
            } ?: CCLogger.error("ScheduleViewModel", "init", "no timezone set for event ${Event.getSelectedEventOid()}", Exception("Event ${Event.getSelectedEventOid()} has no timezone available"))
        }
        // parse throws ParseException when the text does not begin with a date in this pattern.
        startDatetime = format.parse(cursor.getStringOrEmpty("start_datetime"))!!
        endDatetime = format.parse(cursor.getStringOrEmpty("end_datetime"))!!
        startTime = DateUtility.formatDate(startDatetime, getTimeFormat())
        timeInfo1 = startTime
        endTime = DateUtility.formatDate(endDatetime, getTimeFormat())
        timeInfo2 = endTime
        // The day of week uses the preferred display zone from TimeZoneDisplay, not the
        // formatter's zone.
        dayOfWeek = DateUtility.formatDayOfWeekForDate(startDatetime, TimeZoneDisplay.getPreferredTimeZone(Event.getSelectedEvent()))
        oid = cursor.getStringOrEmpty("oid")
        name = cursor.getStringOrEmpty("name")
        locationName = cursor.getStringOrEmpty("location_name")
        locationOid = cursor.getStringOrEmpty("location_oid")
        // The location shows only when its name is non-empty. SHOW_IF_NO_MAP shows it only when
        // location_oid is empty, and also sets showBottomPadding to that same result, overriding
        // the constructor argument. For example, a named location with a location_oid gives
        // showLocation false and no bottom padding.
        showLocation = (
                when {
                    locationName.isNotEmpty() -> when (locationDisplayMode) {
                        LocationDisplayMode.ALWAYS -> true
                        LocationDisplayMode.SHOW_IF_NO_MAP -> (locationOid.isEmpty()).also {
                            // Only show bottom padding if we are showing a location
                            this.showBottomPadding = it
                        }
                        LocationDisplayMode.NONE -> false
                    }
                    else -> false
                }
        )
        // Both linked-record lookups run during construction, once per row.
        cursor.getStringOrEmpty("activity_oid").let { sessionOid ->
            if (sessionOid.isNotEmpty()) {
                session = SyncObject.findFirstByCriteria(Session::class.java, "oid = ?", sessionOid)
            }
        }
        cursor.getStringOrEmpty("schedule_item_oid").let { appointmentOid ->
            if (appointmentOid.isNotEmpty()) {
                scheduleItem = SyncObject.findFirstByCriteria(ScheduleItem::class.java, "oid = ?", appointmentOid)
            }
        }
    }

    override fun getId(): String {
        return oid
    }

    override fun navigateToDetailPage(view: View) {
        // A session takes precedence over an appointment; with neither, intent is null and the
        // click does nothing.
        val intent = if (session != null) {
            val url = Uri.parse("nx://detail").buildUpon()
                    .appendQueryParameter("tableName", "activities")
                    .appendQueryParameter("oid", session?.oid)
                    .toString()
            IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, url)
        } else {
            scheduleItem?.let {
                AppointmentDetailIntentBuilder(
                        Event.getSelectedEvent(),
                        it.oid,
                        it.name,
                        it.appointmentType).build(view.context)
            }
        }
        if (intent != null) {
            view.context.startActivity(intent)
        }
    }

    /**
     * Ties on start time fall back to name, so rows B and A at the same start sort with A first.
     */
    override fun compareTo(other: ScheduleViewModel): Int {
        return if (startDatetime == other.startDatetime) {
            name.compareTo(other.name)
        } else {
            startDatetime.compareTo(other.startDatetime)
        }
    }

    /**
     * Passed in by callers to decide how init sets showLocation.
     */
    enum class LocationDisplayMode {
        /**
         * Always show the location
         */
        ALWAYS,
        /**
         * Show the location if it does not have a map
         */
        SHOW_IF_NO_MAP,
        /**
         * Never show the location
         */
        NONE
    }

}
