/*
 * Attendee picker that turns the chosen attendees into message recipients. It adds an always-shown
 * Next item that is enabled only while someone is selected, and on Next it hands their messaging
 * ids to SendMessageAction. The fragment owns that action and cancels it in onDestroy.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.view

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.messaging.SendMessageAction

/**
 * Attendee picker for the recipients of a new message: "Next" opens the conversation with the
 * chosen attendees (request 901); when the conversation screen answers 902 the picker closes too
 * (see AttendeePickerActivity).
 */
class MessageRecepientPickerFragment : AttendeePickerFragment() {

    private val sendMessageAction = SendMessageAction()

    override fun setupResources() {
        super.setupResources()
        // The activity is null when the fragment is not attached, and the title is then left
        // unchanged.
        activity?.let { it.title = getString(R.string.messaging_recipients_title) }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(Menu.NONE, R.id.action_next, Menu.NONE, R.string.attendee_picker_next)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.action_next)?.isEnabled = viewModel.selectedAttendees.isNotEmpty()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_next) {
            // Null or empty messaging ids are dropped; if none remain, nothing starts, but the
            // item still counts as handled.
            val ids = viewModel.getAttendeeMessagingIds().filter { !it.isNullOrEmpty() }
            if (ids.isNotEmpty()) {
                sendMessageAction.startMessage(activity, *ids.toTypedArray())
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        sendMessageAction.cancel()
    }
}
