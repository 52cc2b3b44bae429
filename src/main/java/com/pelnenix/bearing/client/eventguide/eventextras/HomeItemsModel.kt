/*
 * Provides the drawer's single home row for an event, using the event name as its title, a house
 * icon and the home route string. It swaps the base accessibility handling for a double-tap
 * description built from the event name.
 */
package com.pelnenix.bearing.client.eventguide.eventextras

import android.content.res.Resources
import android.view.View

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.AccessibilityUtility

/**
 * Data model for the event home item in the navigation drawer.
 */
class HomeItemsModel(resources: Resources, event: Event) : SingleBadgeableItemModel(
    resources, event, event.name,
    R.drawable.house_icon, "nx://home", null
) {
    /**
     * expandState is ignored here, and the row is announced only through its double-tap
     * description.
     */
    override fun setAccessibilityInfo(expandState: Boolean, convertView: View) {
        val accessibilityMessage = ApplicationDelegate.getContext().getString(R.string.description_event_home_screen, event.name)
        AccessibilityUtility.setDoubleTapContent(convertView, accessibilityMessage)
    }
}
