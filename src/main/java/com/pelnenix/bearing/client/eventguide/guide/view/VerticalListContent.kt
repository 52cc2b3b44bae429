/*
 * Adds list items directly to the parent, one inflated data-binding view per dataSet entry, with
 * an optional divider view between entries. Unlike a RecyclerView nothing is recycled, so every
 * item stays inflated.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard

class VerticalListContent(@LayoutRes private val itemLayoutId: Int, private val dataSet: List<Map<Int, Any>>,
                          private val showDivider: Boolean, private val showBottomDivider: Boolean) : GuideCard.BindableContent {

    constructor(@LayoutRes itemLayoutId: Int, variableId: Int, dataSet: List<Any>, showDivider: Boolean = true, showBottomDivider: Boolean = false): this(itemLayoutId, dataSet.map { mapOf(variableId to it) }, showDivider, showBottomDivider )

    override fun bindToParent(parent: ViewGroup) {
        val inflater = LayoutInflater.from(parent.context)
        // Dividers follow items whose index is below this bound. With 3 items it is 2, giving
        // dividers after items 0 and 1, or 3 when showBottomDivider adds one after the last. An
        // empty dataSet adds nothing.
        val lastDividerIndex = if (showBottomDivider) dataSet.size else dataSet.size - 1
        dataSet.forEachIndexed { index, map ->
            val binding: ViewDataBinding = DataBindingUtil.inflate(inflater, itemLayoutId, parent, false)
            for (entry in map) {
                binding.setVariable(entry.key, entry.value)
            }
            binding.executePendingBindings()
            parent.addView(binding.root)
            if (showDivider && index < lastDividerIndex) {
                parent.addView(inflater.inflate(R.layout.guide_card_vertical_list_divider, parent, false))
            }
        }
    }
}
