package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard

/**
 * Given a layoutId and variable definitions binds those variables to the inflated layout from the given parent
 *
 * @param layoutId Layout resource id used to bind content
 * @param data Mapping of variable id to variable value for data binding
 */
open class BaseContent(@LayoutRes val layoutId: Int, val data: Map<Int, Any>) :
    GuideCard.BindableContent {

    constructor(
        @LayoutRes layoutId: Int,
        variableId: Int,
        data: Any
    ) : this(layoutId, mapOf(variableId to data))

    /**
     * attachToParent is false so that all variables are bound before the root is added to the
     * parent.
     */
    override fun bindToParent(parent: ViewGroup) {
        val binding = DataBindingUtil.inflate<ViewDataBinding>(
            LayoutInflater.from(parent.context), layoutId, parent, false
        )

        for ((key, value) in data) {
            binding.setVariable(key, value)
        }

        // Applies the bindings at once rather than on the next frame, so the view is complete as
        // soon as it is added.
        binding.executePendingBindings()
        parent.addView(binding.root)
    }
}
