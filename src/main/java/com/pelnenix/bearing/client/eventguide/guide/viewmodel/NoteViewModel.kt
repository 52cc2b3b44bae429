/*
 * Shows a saved note as a dated card. The note's message becomes the name, its last-update time
 * fills the inherited day, date and time fields, and tapping opens the note's detail page.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View

import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler
import com.pelnenix.util.date.DateUtility

class NoteViewModel(val note: MyNote) : DatedViewModel() {

    init {
        showLocation = false
        name = note.compassItem.message
        // Day of week is computed in the preferred time zone of the currently selected event.
        dayOfWeek = DateUtility.formatDayOfWeekForDate(
                note.compassItem.updatedAt,
                TimeZoneDisplay.getPreferredTimeZone(Event.getSelectedEvent()))
        timeInfo1 = getDateFormat().format(note.compassItem.updatedAt).uppercase()
        timeInfo2 = DateUtility.formatDate(note.compassItem.updatedAt, getTimeFormat())
    }

    override fun navigateToDetailPage(view: View) {
        val nxUrl = SocialSharingHandler.getNxUrlForNote(note.compassItem.oid)
        // Nothing opens when no nx URL exists for the note's oid.
        if (!nxUrl.isNullOrEmpty()) {
            val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, nxUrl)
            // Passes the whole note item along under the compass_item_tag extra.
            intent?.putExtra("compass_item_tag", note.compassItem)
            view.context.startActivity(intent)
        }
    }
}
