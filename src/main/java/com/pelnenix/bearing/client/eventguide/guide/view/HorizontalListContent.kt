/*
 * Renders a card's content as one horizontally scrolling row: bindToParent builds a RecyclerView
 * with a horizontal LinearLayoutManager and adds it to the given parent. The inner Adapter
 * inflates itemLayoutId through data binding for each entry of dataSet. Each entry is a map from
 * binding variable id to value, and the ViewHolder applies it to its binding before forcing the
 * bindings to run.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard

class HorizontalListContent(@LayoutRes val itemLayoutId: Int, val dataSet: List<Map<Int, Any>>)
    : GuideCard.BindableContent {

    /**
     * dataSet will be a list of maps, each map contain one key-value, representing the BindingVariables.
     * i.e. mapOf(BR.model to item)
     */
    constructor(@LayoutRes layoutId: Int, variableId: Int, dataSet: List<Any>): this(layoutId, dataSet.map { mapOf(variableId to it) })

    /**
     * Each call creates and adds a new RecyclerView, so calling it twice on one parent gives two
     * rows.
     */
    override fun bindToParent(parent: ViewGroup) {
        val recyclerView = RecyclerView(parent.context)
        recyclerView.setHasFixedSize(true)
        recyclerView.id = R.id.horizontal_list_content
        recyclerView.layoutManager = LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)
        recyclerView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        recyclerView.adapter = Adapter()
        parent.addView(recyclerView)
    }

    inner class Adapter: RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val binding: ViewDataBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.context), itemLayoutId, parent, false)
            return ViewHolder(binding)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(dataSet[position])
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        /**
         * Returning the position gives every item its own view type, so a holder is only reused
         * for the same position.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }
    }

    inner class ViewHolder(private val binding: ViewDataBinding): RecyclerView.ViewHolder(binding.root) {

        fun bind(data: Map<Int, Any>) {
            // Every variable in the map is set, so one item layout can take several binding
            // variables at once.
            for (entry in data) {
                binding.setVariable(entry.key, entry.value)
            }
            // Runs the bindings now rather than on the next frame, so the item is measured with
            // its data in place.
            binding.executePendingBindings()
        }
    }
}
