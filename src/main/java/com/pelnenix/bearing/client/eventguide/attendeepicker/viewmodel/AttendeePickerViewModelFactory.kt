/*
 * Builds an AttendeePickerViewModel from the preset attendees by calling, through reflection, the
 * requested class's constructor that takes the array's runtime type; any other requested class
 * throws IllegalArgumentException.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelnenix.bearing.client.model.Attendee

class AttendeePickerViewModelFactory(private val immutableAttendees: Array<Attendee>) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(AttendeePickerViewModel::class.java)) {
            return modelClass.getConstructor(immutableAttendees::class.java).newInstance(immutableAttendees)
        }
        throw IllegalArgumentException("Expected different model class from ${modelClass.simpleName}")
    }
}
