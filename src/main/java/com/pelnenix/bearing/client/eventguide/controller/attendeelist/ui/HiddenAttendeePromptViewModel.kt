/*
 * Makes the user visible on an event's attendee list by starting an AttendeeVisibilityRequest with
 * show set to true. A connectivity check runs first; without a network it shows a long
 * connection-failure toast and stops. The view model acts as its own CoroutineScope on
 * Dispatchers.Main with a Job that onCleared cancels.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui

import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModel
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.attendees.presentation.AttendeeVisibilityRequest
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

open class HiddenAttendeePromptViewModel : ViewModel(), CoroutineScope {
    /**
     * Parent Job of this scope; once it is cancelled in onCleared, no new coroutine can start in
     * this scope.
     */
    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    open fun makeMeVisible(eventOid: String, makeMeVisibleButton: View, progressBar: View?) {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            Toast.makeText(ApplicationDelegate.getContext(), R.string.universal_connection_failure, Toast.LENGTH_LONG).show()
            return
        }

        // The button and the optional progress bar go to the callback.
        val visibilityCallback = VisibilityCallback(makeMeVisibleButton, progressBar)
        // The view model is passed as the request's scope.
        AttendeeVisibilityRequest(eventOid, visibilityCallback).toggleShowOnAttendeeList(true, this)
    }

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }
}
