/*
 * Watches a RecyclerView adapter and locks the collapsing toolbar in place while the list is
 * empty, then enables scroll-and-collapse once the list has items. A null view or toolbar makes it
 * do nothing.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout

class CollapsingToolbarScrollObserver(
    private val recyclerView: RecyclerView?,
    private val collapsingToolbar: CollapsingToolbarLayout?
) : RecyclerView.AdapterDataObserver() {

    override fun onChanged() {
        super.onChanged()
        recyclerView?.run {
            collapsingToolbar?.apply {
                // A missing adapter counts as an empty list.
                val itemCount = adapter?.itemCount ?: 0
                (layoutParams as AppBarLayout.LayoutParams).apply {
                    scrollFlags = if (itemCount == 0) {
                        AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
                    } else {
                        AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED or AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    }
                }.also {
                    // Reassigning the params makes the view apply the new flags, because editing
                    // the object alone does not request a new layout.
                    layoutParams = it
                }
            }
        }
    }
}
