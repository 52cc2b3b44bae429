/*
 * Shows the signed-in user's area: a list fragment under a custom header toolbar whose look and
 * menu depend on whether the user is authenticated. onCreate inflates the data-bound header, adds
 * it to the content and installs it as the support action bar. onResume and any local
 * "com.pelnenix.userUpdated" broadcast rebind a fresh header view model and invalidate the menu so
 * item visibility is recomputed. The receiver is registered in onStart and unregistered in onStop,
 * so updates arrive only between those calls. Header clicks and menu items route to the profile,
 * profile settings, log-in or log-out handlers.
 */
package com.pelnenix.bearing.client.eventguide.me.view

import android.app.ActionBar
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.databinding.DataBindingUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.me.viewmodel.MeHeaderViewModel
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.databinding.ViewMeHeaderBinding
import com.pelnenix.bearing.widget.GuideActivity

class MeActivity : GuideActivity() {

    /**
     * Created on the first onStart and reused on later start/stop cycles, so the same instance is
     * always the one unregistered.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * Stays null until initUserToolbar runs; updateUserToolbar falls back to full initialisation
     * while it is null.
     */
    private var viewBinding: ViewMeHeaderBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideProgressBarIndeterminateOnActionBar()
        supportActionBar?.hide()

        initUserToolbar(MeHeaderViewModel(User.getInstance()))

        // On recreation the fragment manager restores MeListFragment itself, so replacing it again
        // would discard the restored instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, MeListFragment(), MeListFragment.ME_LIST_FRAGMENT_TAG).commit()
        }
    }

    override fun onStart() {
        super.onStart()
        registerBroadcastReceiver()
    }

    override fun onResume() {
        // A new view model is built from the current User on every resume, so changes made while
        // away, such as logging in, appear in the header.
        updateUserToolbar(MeHeaderViewModel(User.getInstance()))
        super.onResume()
    }

    override fun onStop() {
        unregisterBroadcastReceiver()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent returning the latest intent instead of the one that first launched the
        // activity.
        setIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.me_header_menu, menu)
        // Authenticated users lose only the log-in item; signed-out users lose view, edit and
        // log-out. This runs again after each invalidateOptionsMenu call from updateUserToolbar.
        if (AuthenticationHelper.isAuthenticated()) {
            menu.findItem(R.id.action_login).isVisible = false
        } else {
            menu.findItem(R.id.action_view).isVisible = false
            menu.findItem(R.id.action_edit).isVisible = false
            menu.findItem(R.id.action_logout).isVisible = false
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_edit -> showProfileSettings()
            R.id.action_logout -> logOut()
            R.id.action_login -> logIn()
            R.id.action_view -> showProfile(User.getInstance().oid)
        }
        // Returns true for every item, including ids not matched above, so the selection is always
        // consumed.
        return true
    }

    private fun initUserToolbar(viewModel: MeHeaderViewModel) {
        // Inflated with no parent and not attached, because the toolbar is added to the window
        // below with addContentView.
        viewBinding = DataBindingUtil.inflate(layoutInflater, R.layout.view_me_header, null, false)
        viewBinding?.viewModel = viewModel

        val headerLayoutParams = ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT)
        // If the binding has no toolbar, nothing is added and the support action bar is not
        // replaced.
        viewBinding?.ccUserToolbar?.let { styledToolbar ->
            styledToolbar.setOnClickListener {
                // Signed out leads to log-in; signed in and visible on the selected event's
                // attendee list opens the profile; signed in but hidden opens profile settings.
                if (AuthenticationHelper.isAuthenticated()) {
                    if (User.getInstance().isVisibleOnAttendeeList(Event.getSelectedEventOid())) {
                        showProfile(User.getInstance().oid)
                    } else {
                        showProfileSettings()
                    }
                } else {
                    logIn()
                }
            }
            addContentView(styledToolbar, headerLayoutParams)
            setSupportActionBar(styledToolbar)
        }
    }

    private fun updateUserToolbar(viewModel: MeHeaderViewModel) {
        viewBinding?.run {
            this.viewModel = viewModel
            // Recomputes the menu for the current authentication state.
            invalidateOptionsMenu()
        } ?: initUserToolbar(viewModel)
    }

    private fun registerBroadcastReceiver() {
        if (receiver == null) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (intent.action == "com.pelnenix.userUpdated") {
                        updateUserToolbar(MeHeaderViewModel(User.getInstance()))
                    }
                }
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.pelnenix.userUpdated")
        // LocalBroadcastManager keeps one instance per process, so this registration and the
        // unregistration through the activity context reach the same manager.
        val localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
        receiver?.let {
            localBroadcastManager.registerReceiver(it, intentFilter)
        }
    }

    private fun unregisterBroadcastReceiver() {
        receiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
    }

    private fun showProfile(oid: String?) {
        // Builds a detail link for the attendees table with the given oid, then IntentBuilder
        // turns it into an activity intent.
        val uri = CompassUriBuilder().apply {
            _encodedPath("nx://detail")
            appendQueryParameter("tableName", "attendees")
            appendQueryParameter("oid", oid)
        }.toString()
        startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(this, uri))
    }

}
