/*
 * Builds a navigation drawer section with exactly one item from a title, icon and URL. It reuses
 * the badge handling of BadgeableNavigationItemsModel, with a local broadcast manager taken from
 * the application context.
 */
package com.pelnenix.bearing.client.eventguide.eventextras

import android.content.res.Resources
import androidx.annotation.DrawableRes
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event

/**
 * A drawer section holding a single item (e.g. the event home) without a header; it can still
 * carry a badge.
 */
open class SingleBadgeableItemModel(
    resources: Resources,
    event: Event,
    private val title: String?,
    @DrawableRes private val iconRes: Int,
    private val url: String,
    uriChangeObserver: UriChangeObserver?
) : BadgeableNavigationItemsModel(
    resources,
    event,
    uriChangeObserver,
    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
) {

    override fun getSectionTitle(): String? = null

    /**
     * The single item is always shown.
     */
    override fun getExpandedState(): Boolean = true

    override fun populateItemsBuilder(): NavigationItemsModel.Builder {
        return NavigationItemsModel.Builder().apply {
            // A null title becomes an empty string, so the builder always gets a non-null label,
            // and this item is the section's only entry.
            buildListItem(title ?: "", iconRes, url)
        }
    }
}
