/*
 * Creates ActivityFeedViewModel instances for a ViewModelProvider through the class's no-argument
 * constructor, and rejects any requested class that ActivityFeedViewModel cannot be assigned to.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Factory for the ActivityFeedViewModel.
 */
class ActivityFeedViewModelFactory : ViewModelProvider.NewInstanceFactory() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ActivityFeedViewModel::class.java)) {
            return modelClass.newInstance() as T
        }
        // Unrelated ViewModel classes fail fast here instead of being constructed.
        throw IllegalArgumentException("Expected different model class from " + modelClass.simpleName)
    }
}
