package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View

/**
 * A click handler of a guide card action.
 */
typealias OnClick = (View) -> Unit
