package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.attendees.presentation.AttendeeVisibilityRequest
import com.pelnenix.bearing.client.model.User
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Attendee list options of the signed-in user (argument "event_oid"): whether they are shown on the
 * attendee list. Changing it sends the visibility request; the outcome is shown as a toast.
 */
class AttendeeOptionsDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val eventOid = arguments?.getString("event_oid").orEmpty()
        val visible = User.getInstance().isVisibleOnAttendeeList(eventOid)
        val labels = arrayOf(getString(R.string.attendees_options_show_me))
        val checked = booleanArrayOf(visible)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.attendees_list_options)
            .setMultiChoiceItems(labels, checked) { _, _, isChecked -> checked[0] = isChecked }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (checked[0] != visible && eventOid.isNotEmpty()) {
                    toggleVisibility(eventOid, checked[0])
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    private fun toggleVisibility(eventOid: String, show: Boolean) {
        val context: Context = ApplicationDelegate.getContext()
        // The request outlives the dialog, so it gets a scope of its own on the main thread.
        val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        AttendeeVisibilityRequest(eventOid, object : AttendeeVisibilityRequest.IAttendeeVisibilityCallback {
            override fun onRequestStart() {}

            override fun onRequestSucceeded() {
                Toast.makeText(context, if (show) R.string.attendees_options_now_visible else R.string.attendees_options_now_hidden, Toast.LENGTH_SHORT).show()
            }

            override fun onRequestFailed() {
                Toast.makeText(context, R.string.universal_connection_failure, Toast.LENGTH_LONG).show()
            }
        }).toggleShowOnAttendeeList(show, scope)
    }
}
