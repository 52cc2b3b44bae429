/*
 * Maps the three stages of an attendee visibility request onto the prompt's views. Each callback
 * only changes views, so the request decides when each one runs. The progress bar may be absent,
 * and every step handles that.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui

import android.view.View
import android.widget.Toast

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.attendees.presentation.AttendeeVisibilityRequest

/**
 * Shows the progress of a "make me visible" request on the prompt: the button is disabled and the
 * progress bar shown while it runs; on success the button goes away, on failure it is enabled again
 * and a toast tells the user.
 */
class VisibilityCallback(
    private val makeMeVisibleButton: View,
    private val progressBar: View?
) : AttendeeVisibilityRequest.IAttendeeVisibilityCallback {

    override fun onRequestStart() {
        // Disabling the button rather than hiding it keeps it in place and stops a second request
        // while one is running.
        makeMeVisibleButton.isEnabled = false
        progressBar?.visibility = View.VISIBLE
    }

    override fun onRequestSucceeded() {
        progressBar?.visibility = View.GONE
        makeMeVisibleButton.visibility = View.GONE
    }

    override fun onRequestFailed() {
        progressBar?.visibility = View.GONE
        makeMeVisibleButton.isEnabled = true
        // Uses the application context, so the toast needs no activity.
        Toast.makeText(ApplicationDelegate.getContext(), R.string.universal_connection_failure, Toast.LENGTH_LONG).show()
    }
}
