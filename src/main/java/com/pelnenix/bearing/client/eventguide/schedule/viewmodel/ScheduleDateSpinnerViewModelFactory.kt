/*
 * Creates date spinner view models reflectively. It passes the stored event, spinner URI and
 * optional observed URI unchanged to a public (Event, Uri, Uri) constructor.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.pelnenix.bearing.client.model.Event

/**
 * Builds a [ScheduleDateSpinnerViewModel] subclass through its (Event, Uri spinnerUri, Uri
 * observedUri) constructor.
 */
class ScheduleDateSpinnerViewModelFactory(
    private val event: Event,
    private val spinnerUri: Uri,
    private val observedUri: Uri?
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Reflection errors, such as a missing constructor, propagate unwrapped to the caller.
        return modelClass.getConstructor(Event::class.java, Uri::class.java, Uri::class.java)
            .newInstance(event, spinnerUri, observedUri)
    }
}
