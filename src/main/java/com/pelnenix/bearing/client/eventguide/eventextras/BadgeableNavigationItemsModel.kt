/*
 * Extends a navigation-items list with per-item badge counts and keeps it current. The list
 * repopulates when the event row, its launch items or its group restrictions change, or when a
 * userChanged broadcast arrives. Subclasses compute counts through updateBadge. The counts are
 * stored in badgeMap by scheme plus authority, written into items by getItem as badge_text, and
 * summed for the collapsed header. Every receiver and URI observer registered here is recorded so
 * that onStop can unregister it.
 */
package com.pelnenix.bearing.client.eventguide.eventextras

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.WorkerThread
import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.eventextras.UriChangeObserver.ChangeObserver
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Notification
import com.pelnenix.bearing.client.util.BadgeCounter
import com.pelnenix.bearing.client.util.db.AppContentProvider
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.client.view.util.ColorSetter
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.view.StyledTextView

import java.util.Observable
import java.util.Observer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

abstract class BadgeableNavigationItemsModel(
    resources: Resources,
    event: Event,
    private var uriContentObserver: UriChangeObserver?,
    broadcastManager: LocalBroadcastManager
) : NavigationItemsModel(resources, event) {

    /**
     * Keyed by URI, so a second observer added for the same URI replaces the stored entry, and
     * onStop removes only the stored one.
     */
    private val registeredObservers: MutableMap<Uri, ChangeObserver> = HashMap()
    private val registeredReceivers: MutableList<BroadcastReceiver> = ArrayList()

    /**
     * Maps a Web type navigation item's scheme and authority to a badge value.
     * We need the authority so we can associate with a specific navigation item that specifies that host.
     */
    private val badgeMap = mutableMapOf<String, Int>()

    /**
     * Kept as a field so that onStop unregisters the same instance that init registered.
     */
    private val stateChangeObserver: Observer

    init {
        val registeredObserver = object : ChangeObserver {
            // Re-reads the currently selected event rather than the constructor's event. When no
            // event is selected, the change is ignored.
            override fun onChange(changedUri: Uri) {
                val updatedEvent = Event.getSelectedEvent()
                if (updatedEvent != null) {
                    setEvent(updatedEvent)
                    populateItems()
                }
            }
        }

        val updateSectionTitle = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = populateItems()
        }

        addBroadcastReceiver(broadcastManager, "com.pelnenix.userChanged", updateSectionTitle)

        // Any notification state change recomputes every badge.
        stateChangeObserver = Observer { _, _ -> updateAllBadges() }

        Notification.registerStateChangeObserver(stateChangeObserver)

        val eventUri = AppContentProvider.getEventUri(event)
        eventUri?.let { addUriObserver(it, registeredObserver) }

        val launchItemsUri =
            EventContentProvider.buildEntityUri(event, "launch-items")
                .build()

        val repopulate = object : ChangeObserver {
            override fun onChange(changedUri: Uri) = populateItems()
        }

        addUriObserver(launchItemsUri, repopulate)

        val restrictionsUri =
            EventContentProvider.buildEntityUri(
                event,
                "group-restrictions"
            ).build()

        addUriObserver(restrictionsUri, repopulate)
    }

    /**
     * Sums all stored counts, including those for authorities that match no item. It is 0 when the
     * map is empty.
     */
    val totalBadgeCount: Int
        get() = badgeMap.values.sum()

    /**
     * The map is cleared before updateAllBadges so that counts for items no longer present do not
     * linger. Each badge reappears only when its updateBadge call completes.
     */
    override fun finishPopulatingItems(builder: Builder) {
        super.finishPopulatingItems(builder)
        badgeMap.clear()
        updateAllBadges()
    }

    /**
     * No-op by default. Subclasses override it to call updateBadge for each badged item.
     */
    protected open fun updateAllBadges() {}

    private fun setBadgeValue(authority: String, newBadgeCount: Int) {
        badgeMap[authority] = newBadgeCount
    }

    /**
     * block runs on the IO dispatcher. Storing the count and notifying observers happen back in
     * the launching context. Despite the parameter name, the value is used as the map key, so it
     * must match the scheme + "://" + authority form that getItem builds. If two updates for one
     * key overlap, the one that finishes last wins.
     */
    protected fun updateBadge(url: String, @WorkerThread block: suspend CoroutineScope.() -> Int) {
        launch {
            val newBadgeCount = withContext(Dispatchers.getIO(), block)
            setBadgeValue(url, newBadgeCount)
            setChanged()
            notifyObservers()
        }
    }

    override fun getItem(position: Int): JSONObject? {
        val item = super.getItem(position) ?: return null
        val webUrlString = item.optString("nxurl")
        val itemUrl = Uri.parse(webUrlString)
        val itemAuthority = itemUrl.scheme + "://" + itemUrl.authority

        // if the badge map contains an authority, store the value in the JSONObject
        val badgeValue: String?

        val badgeCount = badgeMap[itemAuthority]
        badgeValue = if (badgeCount != null) BadgeCounter.getCountString(badgeCount) else null

        if (badgeValue != null)
            try {
                item.put("badge_text", badgeValue)
            } catch (e: JSONException) {
                CCLogger.error(item.javaClass.simpleName, "getItem", "encountered exception ${e.message}", e)
            }

        return item
    }

    override fun getHeaderViewLayoutRes(): Int = R.layout.list_item_expandable_event_extras_header

    /**
     * Reuses the passed view when there is one. The title is set only when the view is a
     * StyledTextView, and the chevron is flipped vertically with scaleY -1 while the section is
     * expanded.
     */
    override fun bindHeaderView(inflater: LayoutInflater, view: View?, parent: ViewGroup, colorSetter: ColorSetter,
                                isExpanded: Boolean): View {
        var itemView = view
        if (view == null) {
            itemView = inflater.inflate(
                headerViewLayoutRes,
                parent, false)
        }

        // Update the header title
        val headerTitleView = if (itemView != null) itemView.findViewById<TextView>(R.id.list_header_title) else null
        if (headerTitleView is StyledTextView) {
            headerTitleView.text = sectionTitle
        }

        colorSetter.setSelectorBackground(itemView)

        val chevron = if (itemView != null) itemView.findViewById<ImageView>(R.id.list_header_indicator) else null
        if (chevron is ImageView) {
            val backgroundDrawable = ResourcesCompat.getDrawable(
                chevron.resources,
                R.drawable.ic_keyboard_arrow_down,
                null
            )
            colorSetter.tintWithIconLabelColor(backgroundDrawable)
            chevron.setImageDrawable(backgroundDrawable)
            if (isExpanded) {
                chevron.scaleY = -1f
            } else {
                chevron.scaleY = 1f
            }
        }

        val badge = itemView!!.findViewById<TextView?>(R.id.list_item_badge)

        // If it is currently expanded, we don't want to show the badge
        if (!isExpanded && !sectionTitle.isNullOrEmpty()) {
            // Set the total badge count
            val badgeValue = BadgeCounter.getCountString(totalBadgeCount)
            // If the count string is empty, the badge is hidden.
            if (!TextUtils.isEmpty(badgeValue)) {
                badge?.visibility = View.VISIBLE
                badge?.text = badgeValue
            } else {
                badge?.visibility = View.GONE
            }
        } else {
            badge?.visibility = View.GONE
        }
        return itemView

    }

    /**
     * Does nothing once onStop has nulled uriContentObserver, so observers added after stop are
     * neither registered nor recorded.
     */
    fun addUriObserver(contentUri: Uri, uriChangeObserver: ChangeObserver) {
        uriContentObserver?.let {
            it.addUriObserver(contentUri, uriChangeObserver)
            registeredObservers[contentUri] = uriChangeObserver
        }

    }

    /**
     * The receiver is recorded so that onStop can unregister it. onStop unregisters through the
     * application-context LocalBroadcastManager, not through the manager passed here.
     */
    fun addBroadcastReceiver(
        broadcastManager: LocalBroadcastManager,
        action: String,
        broadcastReceiver: BroadcastReceiver
    ) {
        broadcastManager.registerReceiver(broadcastReceiver, IntentFilter(action))
        registeredReceivers.add(broadcastReceiver)
    }

    /**
     * Unregisters the notification observer, the broadcast receivers and the URI observers, and
     * clears both records. It then drops the UriChangeObserver reference, which turns later
     * addUriObserver calls into no-ops, and finally calls super.
     */
    @ExperimentalCoroutinesApi
    override fun onStop() {
        Notification.unregisterStateChangeObserver(stateChangeObserver)
        val localBroadcastManager =
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
        for (broadcastReceiver in registeredReceivers) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver)
        }
        registeredReceivers.clear()
        for ((contentUri, uriChangeObserver) in registeredObservers) {
            uriContentObserver?.let {
                it.removeUriObserver(contentUri, uriChangeObserver)
            }
        }
        registeredObservers.clear()
        uriContentObserver = null
        super.onStop()
    }

}
