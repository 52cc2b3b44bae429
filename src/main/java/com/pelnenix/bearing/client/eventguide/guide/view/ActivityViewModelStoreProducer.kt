/*
 * Supplies the host activity's ViewModelStore, so fragments of one activity share view model
 * instances.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProducer(
    private val fragment: Fragment,
) : () -> ViewModelStore {
    override fun invoke() = fragment.requireActivity().viewModelStore
}
