/*
 * Every call to build reads the feature flag and network state again, so the same builder can
 * return different intents at different times.
 */
package com.pelnenix.bearing.client.eventguide.myschedule

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.eventguide.schedule.ExternalAppointmentWebViewActivity
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.useCoreAppointments
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.net.NetworkAvailabilityCheck

/**
 * Builds the intent for an appointment detail view, choosing between the external appointment web view
 * and the native detail view.
 * TODO: Consider refactoring this class for other types of appointments to reuse this IntentBuilder.
 */
class AppointmentDetailIntentBuilder(
    private val event: Event?,
    private val oid: String,
    private val title: String,
    private val appointmentType: String?,
) {
    fun build(context: Context): Intent {
        // All five checks must pass, and because && stops at the first false check, the network is
        // only queried for an external appointment of an event that uses core appointments.
        return if (ApplicationSettings.isFeatureEnabled("core_appt_detail_view")
            && event != null
            && event.useCoreAppointments()
            && "external" == appointmentType
            && NetworkAvailabilityCheck.isOnline()
        ) {
            Intent(context, ExternalAppointmentWebViewActivity::class.java).apply {
                putExtra("title", title)
                putExtra("directive", "external_view_form")
                putExtra("oid", oid)
                putExtra("com.pelnenix.activeEvent", event)
            }
        } else {
            val url = Uri.parse("nx://detail").buildUpon()
                .appendQueryParameter("tableName", "schedule_items")
                .appendQueryParameter("oid", oid)
                .toString()
            IntentBuilder()
                .buildBaseActivityIntentFromNxUrl(context, url)
                .apply {
                    // FLAG_ACTIVITY_NEW_TASK is set only on this fallback intent, not on the web
                    // view intent.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
        }
    }
}
