/*
 * Represents one sponsor cell in a grid, built from a cursor row. A click opens that
 * organization's detail page. The row span is fixed at 1, and the column span stays 1 until
 * setGridColumnSpan changes it.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.database.Cursor
import android.view.View

import com.pelnenix.bearing.client.navigation.NavigatorUrl
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.util.getStringOrEmpty

class SponsorViewModel(cursor: Cursor) : GridCellViewModel() {
    private val oid: String = cursor.getStringOrEmpty("oid")
    val assetUrl: String = cursor.getStringOrEmpty("asset_url")
    val name: String = cursor.getStringOrEmpty("organization_name")

    private var gridColumnSpan: Int = 1
    private var gridRowSpan: Int = 1

    /**
     * There is no range check, so columnSpan returns whatever value is set here.
     */
    fun setGridColumnSpan(gridColumnSpan: Int) {
        this.gridColumnSpan = gridColumnSpan
    }

    override val columnSpan: Int
        get() = gridColumnSpan
    override val rowSpan: Int
        get() = gridRowSpan

    fun navigateToDetailPage(view: View) {
        // The organizations table name and this row's oid choose which detail page opens.
        val nxUrl = NavigatorUrl.detailUrlWithTableNameAndOid("organizations", oid)
        val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, nxUrl)
        view.context.startActivity(intent)
    }
}
