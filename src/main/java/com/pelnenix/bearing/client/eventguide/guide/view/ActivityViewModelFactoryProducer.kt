/*
 * Lets a fragment get view models from its host activity's default factory; requireActivity throws
 * if the fragment is detached.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryProducer(
    private val fragment: Fragment,
) : () -> ViewModelProvider.Factory {
    override fun invoke() = fragment.requireActivity().defaultViewModelProviderFactory
}
