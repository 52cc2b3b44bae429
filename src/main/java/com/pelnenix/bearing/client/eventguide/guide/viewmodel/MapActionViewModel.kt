/*
 * Supplies a schedule card action whose button text is the session's location name and whose click
 * opens a detail map of that location.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.navigation.NavigatorUrl
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

/**
 * Views a "View Location" action on a [ScheduleViewModel] card.
 */
class MapActionViewModel (session : Session) : ScheduleActionViewModel {

    override val iconResId = 0
    override val heading = ""
    override val description = ""
    /**
     * Falls back to an empty string when the session has no location name.
     */
    override val actionText = session.locationName ?: ""
    override val actionIcon = R.drawable.ic_location

    /**
     * Builds the map URL from the session's location oid alone, passing no map oid.
     */
    override val action: (View) -> Unit = {
        val imUrl = NavigatorUrl.detailMapUrlWithMapOidAndLocationOids(null, session.locationOid)
        val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(it.context, imUrl)
        it.context.startActivity(intent)
    }
}
