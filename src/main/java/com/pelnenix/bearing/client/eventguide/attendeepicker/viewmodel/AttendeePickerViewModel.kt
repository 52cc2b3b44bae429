/*
 * Keeps a growing list of picked attendees on top of a fixed preset list and mirrors each change
 * into an attached picker view. The view is set by onAttachView and cleared by onDetachView, and
 * every view call is null-safe, so changes made while no view is attached only update the lists.
 * Preset and picked attendees together are capped at MAX_INVITEES.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerView
import com.pelnenix.bearing.client.model.Attendee

@Keep
class AttendeePickerViewModel(immutableAttendees: Array<Attendee>) : ViewModel() {

    var immutableAttendees: Array<Attendee> = immutableAttendees
    var selectedAttendees: ArrayList<Attendee> = ArrayList()
    var view: AttendeePickerView? = null


    /**
     * Adds only while the combined count is under the cap, then checks again so the limit notice
     * appears as soon as the last slot fills. Example: 3 preset plus 5 picked is 8, under 9, so
     * the attendee is added, the count becomes 9 and search is disabled at once.
     */
    fun addAttendee(attendee: Attendee) {
        if (allowMoreInvitees()) {
            selectedAttendees.add(attendee)
            view?.addAttendeeToView(attendee, true)
            view?.clearSearchView()
            if (!allowMoreInvitees()) {
                attendeeLimitReached()
            }
        } else {
            attendeeLimitReached()
        }
    }

    /**
     * Hides the soft keyboard through the view's window token, shows the maximum-recipients toast
     * and disables search so no more attendees can be entered.
     */
    private fun attendeeLimitReached() {
        val inputMethodManager = ApplicationDelegate.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
        Toast.makeText(ApplicationDelegate.getContext(), R.string.attendee_picker_max_recipients_message, Toast.LENGTH_LONG).show()
        view?.disableSearchView()
    }

    fun removeAttendee(chip: View?, attendee: Attendee?) {
        selectedAttendees.remove(attendee)
        view?.removeAttendeeFromView(chip)
        view?.reloadList()
    }

    fun onAttachView(view: AttendeePickerView?) {
        this.view = view
    }

    fun onDetachView() {
        this.view = null
    }

    /**
     * A missing bundle or missing entry yields an empty selection; call before restoreViews so the
     * restored picks get drawn.
     */
    fun restoreData(savedInstanceState: Bundle?) {
        selectedAttendees = savedInstanceState?.getParcelableArrayList(SELECTED_ATTENDEES) ?: ArrayList()
    }

    /**
     * Preset attendees are added with false and picked ones with true; without an attached view
     * nothing happens.
     */
    fun restoreViews() {
        view?.let { v ->
            immutableAttendees.forEach {
                v.addAttendeeToView(it, false)
            }
            selectedAttendees.forEach {
                v.addAttendeeToView(it, true)
            }
        }
    }


    /**
     * The set keeps each ident once even if it occurs in both lists.
     */
    fun getAttendeesIdent(): MutableSet<String> {
        return (immutableAttendees + selectedAttendees).map {
            it.ident

        }.toMutableSet()
    }

    fun getAttendeeMessagingIds(): List<String> {
        return selectedAttendees.map {
            it.messagingId
        }
    }

    /**
     * Example: with 4 preset attendees, at most 5 can be picked.
     */
    private fun allowMoreInvitees(): Boolean {
        return immutableAttendees.size + selectedAttendees.size < MAX_INVITEES
    }

    companion object {

        const val TYPE = "type"
        const val IMMUTABLE_ATTENDEES = "immutableAttendees"
        const val SELECTED_ATTENDEES = "selectedAttendees"
        const val MAX_INVITEES = 9
    }

    enum class Type {
        APPOINTMENT,
        MESSAGE
    }
}
