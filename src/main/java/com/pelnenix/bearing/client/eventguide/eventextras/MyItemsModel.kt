package com.pelnenix.bearing.client.eventguide.eventextras

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.text.TextUtils
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.getBooleanPreference
import com.pelnenix.bearing.client.model.setBooleanPreference
import com.pelnenix.bearing.client.navigation.access.NavigationHelper
import com.pelnenix.bearing.client.util.AccessibilityUtility
import com.pelnenix.bearing.client.util.db.EventContentProvider

class MyItemsModel(
    resources: Resources,
    event: Event,
    uriChangeObserver: UriChangeObserver,
    broadcastManager: LocalBroadcastManager
) : BadgeableNavigationItemsModel(resources, event, uriChangeObserver, broadcastManager) {

	/**
	 * The title getters declared below have no backing fields, so they are safe to read even
	 * though they are declared after this block. The callbacks only fire after registration.
	 */
	init {
		val contactsUri = EventContentProvider.buildEntityUri(event, "contacts").build()
		addUriObserver(contactsUri, UriChangeObserver.ChangeObserver { updateContactsBadgeView() })

		// Both invitations and schedule item invitees affect the appointments badge
		val invitationsObserver = UriChangeObserver.ChangeObserver { updateInvitationsBadgeView() }
		val invitationsUri = EventContentProvider.buildListUri(event, "invitations").build()
		addUriObserver(invitationsUri, invitationsObserver)
		val scheduleItemInviteesUri = EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build()
		// The same observer instance is registered for both URIs, so a change to either one
		// recounts the appointments badge.
		addUriObserver(scheduleItemInviteesUri, invitationsObserver)

		// The receiver ignores the intent's contents and simply recomputes the unread-messages
		// badge for every broadcast with this action.
		addBroadcastReceiver(broadcastManager, "com.pelnenix.unreadMessages", object : BroadcastReceiver() {
			override fun onReceive(context: Context, intent: Intent) {
				updateMessagesBadgeView()
			}
		})

		// Unlike the other observers, this one calls populateItems rather than a badge updater. A
		// change under this event's attachments URI therefore re-runs item population.
		addUriObserver(
			AttachmentsContentProvider.getUri(event.oid).build(),
			UriChangeObserver.ChangeObserver { populateItems() }
		)
	}

	/**
	 * Each title getter reads the string resource on every access instead of caching it.
	 */
	private val eventExtrasSection: String
		get() = resources.getString(R.string.side_nav_my_items_title)

	private val myScheduleTitle: String
		get() = resources.getString(R.string.side_nav_my_items_my_schedule)

	private val myMessagesTitle: String
		get() = resources.getString(R.string.side_nav_my_items_my_messages)

	private val myAppointmentsTitle: String
		get() = resources.getString(R.string.side_nav_my_items_my_appointments)

	private val myContactsTitle: String
		get() = resources.getString(R.string.side_nav_my_items_my_contacts)

	private val myNotesTitle: String
		get() = resources.getString(R.string.side_nav_my_items_my_notes)

	private val myTravelTitle: String
		get() = resources.getString(R.string.side_nav_my_items_my_travel)


	/**
	 * The state is saved under this event with the key PREF_IS_MY_ITEMS_EXPANDED, which
	 * getExpandedState reads back.
	 */
	override fun onCollapsed() {
		super.onCollapsed()
		setBooleanPreference(event, PREF_IS_MY_ITEMS_EXPANDED, false)
	}

	override fun onExpanded() {
		super.onExpanded()
		setBooleanPreference(event, PREF_IS_MY_ITEMS_EXPANDED, true)
	}

	override fun getExpandedState(): Boolean {
		return getBooleanPreference(event, PREF_IS_MY_ITEMS_EXPANDED)
	}

	override fun getSectionTitle(): String {
		return eventExtrasSection
	}

	override fun populateItemsBuilder(): NavigationItemsModel.Builder {
		val builder = NavigationItemsModel.Builder()

		// My Schedule
		if (event.isMyScheduleEnabled) {
			val uri = CompassUriBuilder()
				.apply { _encodedPath("nx://mySchedule") }
				.toString()
			builder.buildListItem(myScheduleTitle, R.drawable.ic_my_schedule, uri)
		}

		// My Messages
		if (event.isMessagingEnabled) {
			val uri = CompassUriBuilder()
				.apply { _encodedPath("nx://inbox") }
				.toString()
			builder.buildListItem(myMessagesTitle, R.drawable.ic_my_messages, uri)
		}

		// My Appointments
		if (NavigationHelper.showMyAppointments(event)) {
			val uri = CompassUriBuilder()
				.apply { _encodedPath("nx://invitations") }
				.toString()
			builder.buildListItem(myAppointmentsTitle, R.drawable.ic_my_appointments, uri)
		}

		// My Contacts
		val contactsUri = createContactsUriBuilder().toString()
		builder.buildListItem(myContactsTitle, R.drawable.ic_my_contacts, contactsUri)

		// My Notes
		val noteUri = CompassUriBuilder()
			.apply {
				_encodedPath("nx://notes")
				// The list name reuses the same resource as myNotesTitle.
				appendQueryParameter(LIST_NAME_PARAM, resources.getString(R.string.side_nav_my_items_my_notes))
			}
			.toString()
		builder.buildListItem(myNotesTitle, R.drawable.ic_my_notes, noteUri)

		// My Travel
		if (NavigationHelper.showMyTravel(event)) {
			val uri = CompassUriBuilder()
				.apply { _encodedPath("nx://travelData") }
				.toString()
			builder.buildListItem(myTravelTitle, R.drawable.ic_my_travel, uri)
		}

		return builder
	}

	/**
	 * The resulting URI carries three things: the contacts path, a listName equal to the My
	 * Contacts title, and contactsList=acceptedContacts.
	 */
	private fun createContactsUriBuilder(): CompassUriBuilder {
		val contactsUriBuilder = CompassUriBuilder()
		contactsUriBuilder._encodedPath("nx://contacts")
		contactsUriBuilder.appendQueryParameter(LIST_NAME_PARAM,
				resources.getString(R.string.side_nav_my_items_my_contacts))
		contactsUriBuilder.appendQueryParameter("contactsList", "acceptedContacts")
		return contactsUriBuilder
	}

	/**
	 * The base class updates its own badges first, then this section's three counts are
	 * recomputed.
	 */
	override fun updateAllBadges() {
		super.updateAllBadges()
		updateContactsBadgeView()
		updateInvitationsBadgeView()
		updateMessagesBadgeView()
	}

	private fun updateContactsBadgeView() {
		// A fresh ContactsModel is created on every call to obtain the pending count.
		updateBadge("nx://contacts") { ContactsModel().getPendingContactsCount() }
	}

	private fun updateMessagesBadgeView() {
		updateBadge("nx://inbox") { PendingNotificationsCount.aggregate() }
	}

	private fun updateInvitationsBadgeView() {
		// This applies the same condition that decides whether the appointments item exists, so no
		// badge update is issued for a hidden item.
		if (NavigationHelper.showMyAppointments(event)) {
			updateBadge("nx://invitations") { Invitation.badgeCount }
		}
	}

	/**
	 * The expanded state ignores the count. When collapsed, a total of 3 adds the plural badge
	 * text, 1 adds the singular text, and 0 leaves only the collapsed text.
	 */
	override fun setAccessibilityInfo(expanded: Boolean, convertView: View) {
		val totalCount = totalBadgeCount
		val description = if (expanded) {
			resources.getString(R.string.description_item_expanded, sectionTitle)
		} else if (totalCount > 1) {
			resources.getString(R.string.description_item_collapsed, sectionTitle) + resources.getString(
				R.string.description_accessibility_badge_count,
				totalCount.toString()
			)
		} else if (totalCount > 0) {
			resources.getString(R.string.description_item_collapsed, sectionTitle) + resources.getString(
				R.string.description_accessibility_badge_count_singular,
				totalCount.toString()
			)
		} else {
			resources.getString(R.string.description_item_collapsed, sectionTitle)
		}
		// The description is applied only when non-empty; a single space is passed as the second
		// argument.
		if (!TextUtils.isEmpty(description)) {
			AccessibilityUtility.setExpandableMenuRoleStateDescr(
				convertView,
				" ",
				expanded,
				description,
				ApplicationDelegate.getContext()
			)
		}
	}

	/**
	 * These are the preference key for the expanded state and the query-parameter name that
	 * carries a list's display title.
	 */
	companion object {
		private val PREF_IS_MY_ITEMS_EXPANDED = "isMyItemsExpanded"
		private val LIST_NAME_PARAM = "listName"
	}
}
