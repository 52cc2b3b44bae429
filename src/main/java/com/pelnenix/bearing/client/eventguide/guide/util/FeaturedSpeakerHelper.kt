/*
 * Queries the local database for featured speakers whose sessions have not yet ended in the
 * selected event, and turns each result row into a SpeakerViewModel. The current time is formatted
 * in the event's time zone and bound as the cutoff for session end times. Speakers restricted to
 * user groups are dropped unless they match at least one row in user_groups. The result is ordered
 * by earliest session start, then by display name.
 */
package com.pelnenix.bearing.client.eventguide.guide.util

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SpeakerViewModel
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.util.CCLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object FeaturedSpeakerHelper {

    fun getFeaturedSpeakers(): List<SpeakerViewModel> {
        // This text is bound into the end_datetime comparison, so its layout must match how those
        // values are stored. Locale.US keeps the digits ASCII.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        val event = Event.getSelectedEvent()
        // When there is no selected event or it has no time zone, an error is logged and the
        // formatter keeps the device's default zone.
        event?.timeZone()?.let {
            sdf.timeZone = it
        } ?: CCLogger.error(
            "FeaturedSpeakerHelper",
            "getFeaturedSpeakers",
            "No timezone set for event ${event?.oid}",
            Exception("Missing time zone for event ${event?.oid}")
        )

        // People with no group_restrictions rows get a null accessible value and pass. GROUP BY
        // speaker_oid gives one row per speaker, and MIN picks the earliest start among that
        // speaker's sessions that have not ended.
        val query = "SELECT \n" +
            "    p.oid AS speaker_oid, \n" +
            "    p.featured AS speaker_featured, \n" +
            "    p.first_name AS speaker_first_name, \n" +
            "    p.last_name AS speaker_last_name, \n" +
            "    COALESCE(NULLIF(p.display_name, ''), p.first_name || ' ' || p.last_name) AS speaker_display_name, \n" +
            "    p.title AS speaker_title, \n" +
            "    COALESCE(NULLIF(p.organization_name, ''), NULLIF(o.organization_name, '')) AS speaker_organization_name, \n" +
            "    assets.asset_url AS speaker_asset_url, \n" +
            "    a.oid AS session_oid, \n" +
            "    a.featured AS session_featured, \n" +
            "    a.name AS session_name, \n" +
            "    MIN(a.start_datetime) AS session_start_datetime, \n" +
            "    a.end_datetime AS session_end_datetime \n" +
            "FROM presenters s \n" +
            "LEFT OUTER JOIN people p ON p.oid = s.person_oid \n" +
            "LEFT OUTER JOIN activities a ON a.oid = s.activity_oid \n" +
            "LEFT OUTER JOIN organizations o ON p.organization_oid = o.oid \n" +
            "LEFT OUTER JOIN assets ON assets.entity_table_name = 'people' \n" +
            "    AND assets.entity_record_oid = p.oid \n" +
            "    AND assets.asset_type = 'IMAGE_MAIN' \n" +
            "LEFT OUTER JOIN \n" +
            "    (\n" +
            "    SELECT entity_record_oid, COUNT(g.oid) > 0 AS accessible \n" +
            "    FROM group_restrictions gr \n" +
            "    LEFT JOIN user_groups g ON (gr.group_oid = g.oid) \n" +
            "    WHERE entity_table_name = 'people' \n" +
            "    GROUP BY gr.entity_record_oid \n" +
            "    ) gr ON p.oid = gr.entity_record_oid \n" +
            "WHERE (gr.accessible IS NULL OR gr.accessible = 1) AND p.featured = 1 AND a.end_datetime > ? \n" +
            "GROUP BY speaker_oid \n" +
            "ORDER BY session_start_datetime ASC, speaker_display_name ASC"

        val queryHelper = StorageManager.getInstance().databaseQueryHelper
        // The cutoff is the current moment. use closes the cursor, and a null cursor falls through
        // to an empty list.
        queryHelper.cursorForRawQuery(query, sdf.format(Date()))?.use {
            val speakers = mutableListOf<SpeakerViewModel>()
            while (it.moveToNext()) {
                speakers.add(SpeakerViewModel(it))
            }
            // Returning inside use still closes the cursor before the list is handed back.
            return speakers
        }
        return listOf()
    }
}
