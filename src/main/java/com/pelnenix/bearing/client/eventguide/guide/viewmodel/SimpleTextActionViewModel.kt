/*
 * Binds a text label to a click handler that does nothing by default.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View

class SimpleTextActionViewModel(
        val text: String = "",
        private val action: OnClick = {}
) {
    fun onTextClick(view: View) {
        action.invoke(view)
    }
}
