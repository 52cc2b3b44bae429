/*
 * Extends the invitations list with a floating button that starts a new appointment. While the
 * fragment is started, a local broadcast receiver listens for empty-state changes and shows or
 * hides the button. The receiver is created and registered in onStart, then unregistered and
 * dropped in onStop, so registrations do not pile up across restarts.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.invitations.view.InvitationsFragment
import com.pelnenix.view.StyledFloatingActionButton

class AppointmentsFragment : InvitationsFragment() {

    private var fab: StyledFloatingActionButton? = null
    private var receiver: BroadcastReceiver? = null

    override fun getContentId() = R.layout.appointments_recyclerview_layout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val toPost = super.onCreateView(inflater, container, savedInstanceState)
        // fab stays null if the inflated view lacks this id or the parent returned no view, and
        // every later use is null-safe.
        fab = toPost?.findViewById(R.id.list_floating_action_button)
        fab?.setOnClickListener {
            // A click reuses the parent's list-selection flow with the new-appointment result
            // code.
            selectEnumeratedListItem(
                Select.RESULT_CODE_NEW_APPOINTMENT, childIndex = CHOOSE_FROM_MESSAGE_LIST
            )
        }
        // Make sure invitation page is not empty/user is logged in
        if (!isPageEmpty && AuthenticationHelper.isAuthenticated()) {
            // This is only the initial state. Later empty-state broadcasts can show or hide the
            // button.
            fab?.show()
        }
        return toPost
    }

    override fun onStart() {
        super.onStart()

        // Create the receiver once
        if (receiver == null) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // A missing extra counts as the empty state being visible, which hides the
                    // button.
                    val invisible = intent.getBooleanExtra("com.pelnenix.empty_state_visible", true)
                    showFloatinActionButton(!invisible) // Backwards extra
                }
            }
        }

        activity?.let { fragmentActivity ->
            receiver?.let { receiver ->
                val intent = IntentFilter().apply {
                    addAction("com.pelnenix.empty_state_action")
                }
                val localBroadCastManager = LocalBroadcastManager.getInstance(fragmentActivity)
                // Registered against the activity's LocalBroadcastManager, so only in-process
                // broadcasts with this action arrive.
                localBroadCastManager.registerReceiver(receiver, intent)
            }
        }
    }

    override fun onStop() {
        activity?.let { fragmentActivity ->
            receiver?.let { receiver ->
                LocalBroadcastManager.getInstance(fragmentActivity).unregisterReceiver(receiver)
            }
        }
        // Clearing the field makes the next onStart build and register a fresh receiver.
        receiver = null
        super.onStop()
    }

    private fun showFloatinActionButton(show: Boolean) {
        // show and hide are the button's own methods; no animation choice is made here.
        fab?.run {
            if (show) show() else hide()
        }
    }
}
