/*
 * Describes one guide card: a header, a footer, a footer click action and an ordered list of
 * content blocks, each of which adds its own views to a parent when bindContentsToParent runs.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View
import android.view.ViewGroup

class GuideCard(val id: Int = -1, val header: String = "", var footer: String = "",
                // consume footerAction to override the default behaviour
                var footerAction: (View) -> Unit = {}) {

    interface BindableContent {
        fun bindToParent(parent: ViewGroup)
    }

    val contents = mutableListOf<BindableContent>()
    var paddingBottom = 0
        private set
    var paddingLeft = 0
        private set
    var paddingRight = 0
        private set
    var paddingTop = 0
        private set

    fun onFooterClick(view: View) {
        footerAction(view)
    }

    fun addContent(content: BindableContent) {
        contents.add(content)
    }

    fun bindContentsToParent(parent: ViewGroup) {
        // Contents bind in the order they were added.
        contents.forEach { it.bindToParent(parent) }
    }
}
