/*
 * Shows the signed-in user's open appointment invitations for the selected event. After the view
 * is created, an authenticated user starts a cursor loader over the event's invitation rows. The
 * finished cursor is grouped into appointments by Invitation.appointmentsFromCursor and handed to
 * the adapter, and the empty state follows the adapter's item count. Without a login no loader
 * runs and the empty state shows at once. Every empty-state change is also broadcast locally so a
 * hosting screen can react.
 */
package com.pelnenix.bearing.client.eventguide.invitations.view

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentRequirements
import com.pelnenix.bearing.client.global.controller.RecyclerFragment
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.view.EmptyListViewHolder

/**
 * The user's appointment invitations (invitations sent to the user by others, newest first), each
 * with accept and decline buttons. Whether the empty state shows is broadcast as
 * "com.pelnenix.empty_state_action" (extra "com.pelnenix.empty_state_visible").
 */
open class InvitationsFragment : RecyclerFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    object Select {
        /** Starts the form for a new appointment. */
        const val RESULT_CODE_NEW_APPOINTMENT = 1
    }

    /**
     * Created with the fragment and set on the recycler view in onCreateView, so it outlives a
     * recreated view.
     */
    private val adapter = InvitationsAdapter()
    /**
     * Stays null when the layout has no android.R.id.empty view; empty-state updates then only set
     * the flag and broadcast.
     */
    private var emptyListViewHolder: EmptyListViewHolder? = null

    /** True while the list shows no invitation. */
    var isPageEmpty: Boolean = true
        private set

    override fun getContentId(): Int = R.layout.invitations_recyclerview_layout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        recyclerView?.adapter = adapter
        view?.findViewById<View>(android.R.id.empty)?.let { emptyListViewHolder = EmptyListViewHolder(view) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (AuthenticationHelper.isAuthenticated()) {
            // The loading indicator is cleared again in onLoadFinished.
            setLoading(true)
            LoaderManager.getInstance(this).initLoader(R.id.cc_invitations_loader, null, this)
        } else {
            updateEmptyState(true)
        }
    }

    /**
     * Runs a list action; [Select.RESULT_CODE_NEW_APPOINTMENT] opens the new appointment form.
     * [childIndex] tells which list the action came from.
     */
    fun selectEnumeratedListItem(resultCode: Int, childIndex: Int = 0) {
        when (resultCode) {
            Select.RESULT_CODE_NEW_APPOINTMENT -> AppointmentRequirements.handleOpenCreateAppointment(this)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Loads the selected event's invitations list. The selection keeps only rows where the
        // current user is the invitee and the invitation hasn't been declined, so declined
        // invitations drop out of the list.
        val uri = EventContentProvider.buildListUri(Event.getSelectedEvent(), "invitations").build()
        return CursorLoader(
            requireContext(), uri, null,
            "invitee.ident = ? AND invitee.state != ?",
            arrayOf(User.getInstance().ident ?: "", ScheduleItemInvitee.State.DECLINED.value()),
            // Rows of one appointment must be adjacent for Invitation.appointmentsFromCursor.
            "invitee.created_at DESC, schedule_items.oid"
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        setLoading(false)
        // A null or empty cursor gives an empty list without being read.
        val appointments = if (data != null && data.count > 0) Invitation.appointmentsFromCursor(data) else emptyList()
        adapter.setInvitations(appointments)
        // Uses the adapter's count, not the number of grouped appointments.
        updateEmptyState(adapter.itemCount == 0)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Clears the list when the loader's data is released.
        adapter.setInvitations(null)
    }

    private fun updateEmptyState(empty: Boolean) {
        // The flag is updated even when the view or context is gone.
        isPageEmpty = empty
        emptyListViewHolder?.let { holder ->
            if (empty) {
                holder.setIconDrawableRes(R.drawable.icon_contacts)
                holder.setTitleText(getString(R.string.invitations_empty_title))
                holder.setDescriptionText(getString(R.string.invitations_empty_body))
            } else {
                holder.hideAllElements()
            }
        }
        // No broadcast is sent while the fragment is detached from a context.
        context?.let {
            LocalBroadcastManager.getInstance(it).sendBroadcast(
                Intent("com.pelnenix.empty_state_action").putExtra("com.pelnenix.empty_state_visible", empty)
            )
        }
    }

    companion object {
        /** childIndex of actions started from the appointments list. */
        const val CHOOSE_FROM_MESSAGE_LIST = 1
    }
}
