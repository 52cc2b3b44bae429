/*
 * Builds the options dialog from two radio groups, each mapped to enum values through a linked
 * map. onCreateDialog checks the buttons for the stored orders. On OK it passes to apply only the
 * values that differ from those orders, and apply saves them, rebuilds the sort index for a new
 * sort order and notifies the attendees URI. Nothing is saved on Cancel, on OK with no change, or
 * when the event oid is missing.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.RadioGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.attendees.SortIndexUpdateTask
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.EventSetting
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.util.coroutines.work

import java.util.Locale

/**
 * Attendee list options (argument "event_oid"): how the list is sorted (event setting
 * attendeeOrder) and whether names show first name or last name first (attendeeDisplayOrder).
 * A new sort order rebuilds the attendees' sort index; either change makes the attendee list
 * reload (the attendees URI of the event is notified).
 */
class AttendeeOptionsDialog : DialogFragment() {

    /**
     * Each radio button id maps to one order, and the choice is read back through the same map, so
     * a button that is not listed here can never be saved.
     */
    private val sortOrders = linkedMapOf(
        R.id.attendee_options_sort_last_name to Attendee.AttendeeSortOrder.LNAME,
        R.id.attendee_options_sort_first_name to Attendee.AttendeeSortOrder.FNAME,
        R.id.attendee_options_sort_company to Attendee.AttendeeSortOrder.COMPANY,
        R.id.attendee_options_sort_state to Attendee.AttendeeSortOrder.STATE
    )

    private val displayOrders = linkedMapOf(
        R.id.attendee_options_display_first_last to Attendee.AttendeeDisplayOrder.fnln,
        R.id.attendee_options_display_last_first to Attendee.AttendeeDisplayOrder.lnfn
    )

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val eventOid = arguments?.getString("event_oid").orEmpty()
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_attendee_options, null)
        val sortGroup = view.findViewById<RadioGroup>(R.id.attendee_options_sort_group)!!
        val displayGroup = view.findViewById<RadioGroup>(R.id.attendee_options_display_group)!!

        // Read once when the dialog is built; OK compares against these values, not against
        // settings changed in the meantime.
        val currentSort = Attendee.AttendeeSortOrder.get()
        val currentDisplay = Attendee.AttendeeDisplayOrder.get()
        // A custom (server-built) order has no button of its own, so none is checked for it.
        sortOrders.entries.firstOrNull { it.value == currentSort }?.let { sortGroup.check(it.key) }
        displayOrders.entries.firstOrNull { it.value == currentDisplay }?.let { displayGroup.check(it.key) }

        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.attendees_list_options)
            .setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val sort = sortOrders[sortGroup.checkedRadioButtonId] ?: currentSort
                val display = displayOrders[displayGroup.checkedRadioButtonId] ?: currentDisplay
                if (eventOid.isNotEmpty() && (sort != currentSort || display != currentDisplay)) {
                    // An unchanged order is passed as null and left unsaved, so changing only the
                    // name order does not rebuild the sort index.
                    apply(eventOid, sort.takeIf { it != currentSort }, display.takeIf { it != currentDisplay })
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    /**
     * Saves the chosen orders off the main thread, rebuilds the sort index for a new sort order,
     * then tells the attendee list to reload.
     */
    private fun apply(eventOid: String, sort: Attendee.AttendeeSortOrder?, display: Attendee.AttendeeDisplayOrder?) {
        work(name = "attendee options") {
            // The display order is stored under its enum name, unchanged.
            display?.let { EventSetting.saveSettingValueForName(it.name, "attendeeDisplayOrder") }
            sort?.let {
                // Locale.US keeps the lower-casing identical on every device, so LNAME always
                // becomes "lname".
                val value = it.name.lowercase(Locale.US)
                EventSetting.saveSettingValueForName(value, "attendeeOrder")
                SortIndexUpdateTask(it).updateSortIndex()
                EventSetting.saveSettingValueForName(value, "last_attendee_sort_method")
            }
            // The notification comes last, so a list that reloads on it reads the saved settings
            // and the rebuilt index.
            val uri = EventContentProvider.buildEntityUri(eventOid, "attendees").build()
            ApplicationDelegate.getContext().contentResolver.notifyChange(uri, null)
        }
    }
}
