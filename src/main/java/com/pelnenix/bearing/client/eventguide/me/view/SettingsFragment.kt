/*
 * Binds three settings controls when the view is created, each only for the event and user it
 * applies to, and saves each change immediately. The time zone radio group stores the choice per
 * event and broadcasts so that open schedule lists reload. The attendee visibility switch sends an
 * AttendeeVisibilityRequest, which is handed this fragment, a coroutine scope tied to a Job that
 * onDestroy cancels. The push switch passes its state to NotificationSyncHelper.
 */
package com.pelnenix.bearing.client.eventguide.me.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.attendees.presentation.AttendeeVisibilityRequest
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.CoroutineContext

/**
 * The user's settings for the selected event (nx://settings, offered where NavigationHelper.showSettings says so):
 * the time zone schedule times are shown in (events with attendee_adjustable_timezone), whether the signed-in user
 * shows on the attendee list (events with attendee_list_visibility; the same request as the list's "Make me
 * visible") and push notifications on or off.
 */
class SettingsFragment : Fragment(), CoroutineScope {
    /**
     * Parent of every coroutine launched in this fragment's scope; cancelling it in onDestroy
     * cancels them all together.
     */
    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.settings_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().setTitle(R.string.settings_menu_settings)
        val event = Event.getSelectedEvent()
        // Without a selected event only the push switch is bound; the other sections keep their
        // layout defaults.
        if (event != null && TimeZoneDisplay.isTimeZoneDisplayEnabled(event)) {
            bindTimeZone(view, event)
        }
        // Visibility requires a signed-in user as well as the feature, because it changes that
        // user's own listing.
        if (event != null && event.featureEnabled(Event.Feature.ATTENDEE_LIST_VISIBILITY) && AuthenticationHelper.isAuthenticated()) {
            bindVisibility(ViewCompat.requireViewById(view, R.id.settings_attendee_visibility), event.oid)
        }
        val push = ViewCompat.requireViewById<SwitchCompat>(view, R.id.settings_push_notifications)
        // Set before the listener is attached, so the initial value is not sent back to
        // NotificationSyncHelper.
        push.isChecked = NotificationSyncHelper.isPushEnabled()
        push.setOnCheckedChangeListener { _, isChecked -> NotificationSyncHelper.enablePushNotifications(isChecked) }
    }

    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    /** Event or device time, as the schedule's time zone dialog offers them; open schedule lists reload. */
    private fun bindTimeZone(view: View, event: Event) {
        ViewCompat.requireViewById<View>(view, R.id.settings_time_zone_section).visibility = View.VISIBLE
        ViewCompat.requireViewById<RadioButton>(view, R.id.settings_time_zone_event).text =
            getString(R.string.schedule_time_zone_event, zoneName(event.timeZone() ?: TimeZone.getDefault()))
        ViewCompat.requireViewById<RadioButton>(view, R.id.settings_time_zone_device).text =
            getString(R.string.schedule_time_zone_device, zoneName(TimeZone.getDefault()))
        val group = ViewCompat.requireViewById<RadioGroup>(view, R.id.settings_time_zone)
        val device = TimeZoneDisplay.getTimeZoneDisplayType(event.oid) == TimeZoneDisplay.DisplayType.DEVICE
        // Set before the listener is attached, so restoring the stored choice neither saves it
        // again nor triggers a reload broadcast.
        group.check(if (device) R.id.settings_time_zone_device else R.id.settings_time_zone_event)
        group.setOnCheckedChangeListener { _, checkedId ->
            val type = if (checkedId == R.id.settings_time_zone_device) TimeZoneDisplay.DisplayType.DEVICE else TimeZoneDisplay.DisplayType.EVENT
            TimeZoneDisplay.setTimeZoneDisplayType(event.oid, type)
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(Intent("com.pelnenix.bearing.client.eventguide.schedule"))
        }
    }

    private fun zoneName(zone: TimeZone): String {
        val now = Date()
        // The short name follows daylight saving as of now: America/New_York gives EDT in July and
        // EST in January.
        return zone.getDisplayName(zone.inDaylightTime(now), TimeZone.SHORT, Locale.getDefault())
    }

    /** The switch asks the server to show or hide the user; a failed request puts it back and says so. */
    private fun bindVisibility(switch: SwitchCompat, eventOid: String) {
        switch.visibility = View.VISIBLE
        // Set before the listener is attached, so showing the stored state sends no request.
        switch.isChecked = User.getInstance().isVisibleOnAttendeeList(eventOid)
        switch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                // When offline, no request is made: the switch flips back at once and the
                // connection message is shown.
                if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
                    failed(button, isChecked)
                    return
                }
                AttendeeVisibilityRequest(eventOid, object : AttendeeVisibilityRequest.IAttendeeVisibilityCallback {
                    override fun onRequestStart() {
                        // Disabled while the request runs, so the user cannot send a second toggle
                        // before the first one is answered.
                        button.isEnabled = false
                    }

                    override fun onRequestSucceeded() {
                        button.isEnabled = true
                    }

                    override fun onRequestFailed() {
                        button.isEnabled = true
                        failed(button, isChecked)
                    }
                }).toggleShowOnAttendeeList(isChecked, this@SettingsFragment)
            }

            private fun failed(button: CompoundButton, isChecked: Boolean) {
                // Removes the listener while the switch is reverted so the revert does not send a
                // request of its own, then puts the same listener object back.
                button.setOnCheckedChangeListener(null)
                button.isChecked = !isChecked
                button.setOnCheckedChangeListener(this)
                Toast.makeText(button.context, R.string.universal_connection_failure, Toast.LENGTH_LONG).show()
            }
        })
    }
}
