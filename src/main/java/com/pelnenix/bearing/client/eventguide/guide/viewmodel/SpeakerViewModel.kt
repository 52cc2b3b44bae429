/*
 * Builds a speaker entry for the guide from one cursor row. It reads the speaker_ columns into the
 * inherited person fields, and speakers sort by their final display name.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.database.Cursor

import com.pelnenix.bearing.client.eventguide.guide.util.ItemsRandomizer
import com.pelnenix.bearing.client.util.FullName
import com.pelnenix.util.getStringOrEmpty

class SpeakerViewModel(cursor: Cursor) : PersonViewModel(), ItemsRandomizer.Identifiable,
    Comparable<SpeakerViewModel> {
    init {
        oid = cursor.getStringOrEmpty("speaker_oid")
        tableName = "people"

        imageUrl = cursor.getStringOrEmpty("speaker_asset_url")
        firstName = cursor.getStringOrEmpty("speaker_first_name")
        lastName = cursor.getStringOrEmpty("speaker_last_name")
        displayName = cursor.getStringOrEmpty("speaker_display_name")
        // The display name read just above goes into FullName along with the first and last names,
        // and FullName's string replaces it.
        displayName = FullName(firstName, lastName, displayName).toString()

        title = cursor.getStringOrEmpty("speaker_title")
        organization = cursor.getStringOrEmpty("speaker_organization_name")
        // Only non-empty parts are joined, so a title with no organization gives just the title,
        // and two empty values give an empty description.
        description = listOf(title, organization).filter { it.isNotEmpty() }.joinToString(", ")
    }

    override fun getId(): String = oid
    /**
     * Ordering is by the display name that FullName produced, not by the raw column.
     */
    override fun compareTo(other: SpeakerViewModel): Int =
        displayName.compareTo(other.displayName)
}
