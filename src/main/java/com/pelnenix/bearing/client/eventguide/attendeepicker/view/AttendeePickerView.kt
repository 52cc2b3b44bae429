/*
 * Operations the attendee picker's view model calls on its screen: adding and removing attendee
 * chips, clearing, reloading and locking the search field, and reading the window token to hide
 * the keyboard.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.view

import android.os.IBinder
import android.view.View

import com.pelnenix.bearing.client.model.Attendee

/**
 * The picker screen as seen by [com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel]:
 * chips for chosen attendees and the search field.
 */
interface AttendeePickerView {
    /** Token of the window, to hide the keyboard; null while not attached. */
    val windowToken: IBinder?

    /** Adds a chip for the attendee; only removable chips can be taken out again. */
    fun addAttendeeToView(attendee: Attendee, isRemovable: Boolean)

    /** Removes a chip view and allows searching again. */
    fun removeAttendeeFromView(view: View?)

    fun clearSearchView()

    /** Runs the current search again (the list leaves out chosen attendees). */
    fun reloadList()

    /** Stops input into the search field (the invitee limit was reached). */
    fun disableSearchView()
}
