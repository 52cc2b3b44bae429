/*
 * Lets a ViewModelProvider construct the attendee list view model with constructor arguments,
 * which a no-argument factory cannot supply; the provider calls create with the class it needs.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds the [AttendeeListViewModel] of an event, starting with the given search query.
 */
class AttendeeListViewModelFactory(private val eventOid: String, private val query: String?) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any class the view model can be assigned to passes, such as ViewModel itself; any other
        // class throws with its name in the message.
        if (modelClass.isAssignableFrom(AttendeeListViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return AttendeeListViewModel(eventOid, query) as T
        }
        throw IllegalArgumentException("Unknown view model class ${modelClass.name}")
    }
}
