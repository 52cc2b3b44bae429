package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View

class SimpleTextButtonViewModel(
    var text: String = "",
    var actionText: String = "",
    /** Optional click action; does nothing by default. */
    private val action: (view: View) -> Unit = {}
) {
    // Passes the clicked view through so the action can reach its context.
    fun onClick(view: View) {
        action(view)
    }
}
