package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GridCellViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard

/**
 * Given a layoutId and a list of View Model data creates a GridLayout and binds a view for every data item to the given parent
 *
 * @param itemLayoutId Layout resource id used to bind content
 * @param dataSet A list of mapping of variable id to variable value for data binding
 * @param columnCount Defines how many columns will be in the grid
 * @param rowCount Defines how many rows will be in the grid
 */
open class GridContent(
    @LayoutRes private val itemLayoutId: Int,
    private val dataSet: List<Map<Int, Any>>,
    private val columnCount: Int,
    private val rowCount: Int
) : GuideCard.BindableContent {

    constructor(
        @LayoutRes itemLayoutId: Int,
        variableId: Int,
        dataSet: List<Any>,
        columnCount: Int = GridLayout.UNDEFINED,
        rowCount: Int = GridLayout.UNDEFINED
    ) : this(itemLayoutId, dataSet.map { mapOf(variableId to it) }, columnCount, rowCount)

    override fun bindToParent(parent: ViewGroup) {
        val gridLayout = GridLayout(parent.context)

        gridLayout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // These margins are raw pixels, not dp.
            setMargins(16, 16, 16, 16)
            gravity = Gravity.CENTER_HORIZONTAL
        }

        // UNDEFINED lets GridLayout size that dimension from the children it contains.
        gridLayout.columnCount = columnCount
        gridLayout.rowCount = rowCount
        gridLayout.orientation = GridLayout.HORIZONTAL

        val inflater = LayoutInflater.from(parent.context)
        for (data in dataSet) {
            // attachToParent is true, so each item is added to the grid and receives
            // GridLayout.LayoutParams, which the cast below relies on.
            val itemBinding = DataBindingUtil.inflate<ViewDataBinding>(
                inflater, itemLayoutId, gridLayout, true
            )

            for ((key, value) in data) {
                itemBinding.setVariable(key, value)
                if (value is GridCellViewModel) {
                    val layoutParams = itemBinding.root.layoutParams as GridLayout.LayoutParams
                    layoutParams.columnSpec =
                        GridLayout.spec(GridLayout.UNDEFINED, value.columnSpan, 1f)
                    layoutParams.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, value.rowSpan, 1f)
                    itemBinding.root.layoutParams = layoutParams
                }
            }

            itemBinding.executePendingBindings()
        }

        parent.addView(gridLayout)
    }
}
