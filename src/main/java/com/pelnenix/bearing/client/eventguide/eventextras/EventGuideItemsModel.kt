/*
 * Supplies the navigation drawer's event guide section: an expandable group titled from resources,
 * with one row per viewable launch item. The expanded or collapsed state is saved as a boolean
 * preference on the event, and getExpandedState reads it back. populateItemsBuilder builds the
 * rows and replaces the oid lookup map in a single pass. getLaunchItem therefore reflects only the
 * items from the most recent populate call. The accessibility text joins the expanded or collapsed
 * state with the section's total badge count.
 */
package com.pelnenix.bearing.client.eventguide.eventextras

import android.content.res.Resources
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.LaunchItem
import com.pelnenix.bearing.client.model.getBooleanPreference
import com.pelnenix.bearing.client.model.setBooleanPreference
import com.pelnenix.bearing.client.util.AccessibilityUtility
import com.pelnenix.util.CCLogger

import org.json.JSONException

/**
 * Data model for the event guide section of the navigation drawer, built from the viewable launch items.
 */
class EventGuideItemsModel(
    resources: Resources,
    event: Event,
    uriChangeObserver: UriChangeObserver,
    localBroadcastManager: LocalBroadcastManager
) : BadgeableNavigationItemsModel(resources, event, uriChangeObserver, localBroadcastManager) {
    private val sectionTitle = resources.getString(R.string.side_nav_event_guide)
    /**
     * Stays empty until populateItemsBuilder runs, and each populate replaces the whole map, so
     * getLaunchItem returns null for any oid missing from the latest build.
     */
    private var launchItemMap: Map<String, LaunchItem> = emptyMap()

    override fun getSectionTitle(): String {
        return sectionTitle
    }

    override fun getExpandedState(): Boolean {
        return event.getBooleanPreference("isEventGuideExpanded")
    }

    /**
     * The base class handles the collapse first; the preference then stores false so a later
     * getExpandedState returns collapsed.
     */
    override fun onCollapsed() {
        super.onCollapsed()
        event.setBooleanPreference("isEventGuideExpanded", false)
    }

    override fun onExpanded() {
        super.onExpanded()
        event.setBooleanPreference("isEventGuideExpanded", true)
    }

    override fun setAccessibilityInfo(expandState: Boolean, convertView: View) {
        val badgeCount = totalBadgeCount
        // Once expanded, badges are not mentioned. When collapsed, a count above one (for example
        // 3) adds the plural badge phrase, exactly 1 adds the singular phrase, and 0 or less adds
        // nothing.
        val accessibilityMessage = when {
            expandState -> resources.getString(
                R.string.description_item_expanded,
                getSectionTitle()
            )
            badgeCount > 1 -> {
                resources.getString(
                    R.string.description_item_collapsed,
                    getSectionTitle()
                ) +
                        resources.getString(
                            R.string.description_accessibility_badge_count,
                            badgeCount.toString()
                        )
            }
            badgeCount > 0 -> {
                resources.getString(
                    R.string.description_item_collapsed,
                    getSectionTitle()
                ) +
                        resources.getString(
                            R.string.description_accessibility_badge_count_singular,
                            badgeCount.toString()
                        )
            }
            else -> {
                resources.getString(
                    R.string.description_item_collapsed,
                    getSectionTitle()
                )
            }
        }
        // When the formatted text is empty, the view keeps whatever accessibility state it already
        // had.
        if (accessibilityMessage.isNotEmpty()) {
            AccessibilityUtility.setExpandableMenuRoleStateDescr(
                convertView,
                " ",
                expandState,
                accessibilityMessage,
                ApplicationDelegate.getContext()
            )
        }
    }

    fun getLaunchItem(oid: String): LaunchItem? {
        return launchItemMap[oid]
    }

    override fun populateItemsBuilder(): NavigationItemsModel.Builder {
        val eventGuideItemsBuilder = Builder()
        // Rows follow the order of getAllViewableItems. If two items share an oid, each still gets
        // a row, but associateBy keeps only the later one in the map.
        val launchItems = LaunchItem.getAllViewableItems()
        // Builds a list item for each launch item while indexing them by oid
        launchItemMap = launchItems.asSequence().onEach { launchItem ->
            eventGuideItemsBuilder.buildListItem(launchItem)
        }.associateBy({ it.oid }, { it })
        return eventGuideItemsBuilder
    }

    private class Builder : NavigationItemsModel.Builder() {

        internal fun buildListItem(launchItem: LaunchItem) {
            val title = launchItem.displayName
            val url = launchItem.url
            val listItem = createListItem(title, url, true)
            try {
                listItem.put("oid", launchItem.oid)
                listItem.put("image_name", launchItem.iconName)
                listItem.put("fallback_image", launchItem.themedIconName)
                listItem.put("launch_item", true)
                // The key is added only when a dynamic URL exists, so a missing key means the item
                // has none.
                if (!launchItem.dynamicUrl.isNullOrEmpty()) {
                    listItem.put("dynamic_url", true)
                }
            } catch (e: JSONException) {
                // The failure is only logged and not rethrown, so the row keeps any keys put
                // before the exception.
                CCLogger.error("${listItem.javaClass.simpleName}:getData encountered exception ${e.message}")
            }
        }
    }
}
