/*
 * Defines what a schedule action card binds to: icon and action-icon drawables, heading,
 * description, button text and a click handler. onButtonClick passes the clicked view to that
 * handler.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.pelnenix.bearing.client.ApplicationDelegate

interface ScheduleActionViewModel {
    val action: OnClick
    val actionText: String
    val description: String
    val heading: String
    @get:DrawableRes
    val iconResId: Int
    @get:DrawableRes
    val actionIcon: Int

    /**
     * Resolves strings through the application context, so implementers can call it from property
     * initializers.
     */
    fun getString(@StringRes resId: Int) : String {
        return ApplicationDelegate.getContext().getString(resId)
    }

    fun onButtonClick(view: View){
        action(view)
    }

}
