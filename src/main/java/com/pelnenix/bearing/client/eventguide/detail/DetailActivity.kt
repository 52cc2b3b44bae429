/*
 * Shows detail content for a URL-style intent. It parses the query parameters and checks the group
 * restriction on the IO dispatcher. It then picks a fragment by data host and tableName, fills its
 * arguments and puts it into R.id.container, unless a fragment with the same nxUrl is already
 * there. Maps and surveys start other screens instead and return no fragment. The loading and
 * back-stack flags survive recreation, so an interrupted load is run again. On phones, a local
 * broadcast switches the orientation between landscape and portrait while the activity is started.
 */
package com.pelnenix.bearing.client.eventguide.detail

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.ContactablePersonDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.LocationDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.OrganizationDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.PageDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.PersonDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.SessionDetailFragment
import com.pelnenix.bearing.client.eventguide.grouprestriction.RestrictedContentFragment
import com.pelnenix.bearing.client.eventguide.map.MapDispatchActivity
import com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.EditNotesFragment
import com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.MyNoteDetailFragment
import com.pelnenix.bearing.client.model.GroupRestriction
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.navigation.NavigatorUrl
import com.pelnenix.bearing.widget.GuideActivity
import com.pelnenix.pollingsdk.client.SurveyHelper
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import java.util.Hashtable
import kotlin.coroutines.CoroutineContext

class DetailActivity : GuideActivity(), CoroutineScope {
    /**
     * The SupervisorJob replaces the Job that CoroutineScope() adds, so one failed launch does not
     * cancel the others; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main) + SupervisorJob() + CoroutineName("DetailActivity")
    
    /**
     * Last addToBackStack value given to openFragment, saved so that a reload after recreation
     * uses it again.
     */
    private var shouldAddToBackStack: Boolean = false
    /**
     * False from the start of openFragment's work until its coroutine ends; onCreate reopens only
     * while this is false.
     */
    private var isLoadingFinished: Boolean = false
    /**
     * Created once on the first onStart and reused across start/stop cycles; it stays null on
     * tablets.
     */
    private var broadcastReceiver: BroadcastReceiver? = null

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Initialize the fragment
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no saved state both flags stay false, so a first launch opens its fragment without
        // adding it to the back stack.
        if (savedInstanceState != null) {
            isLoadingFinished = savedInstanceState.getBoolean(IS_LOADING_FINISHED_KEY)
            shouldAddToBackStack = savedInstanceState.getBoolean(SHOULD_ADD_TO_BACK_STACK)
        }

        // For the cases when the activity is recreated while background work is still executing
        if (!isLoadingFinished) {
            openFragment(intent, shouldAddToBackStack)
        }
    }

    override fun onStart() {
        super.onStart()

        // Tablets never register, so onStop's unregister does nothing there because the receiver
        // is null.
        if (!isTablet) {
            registerBroadcastReceiver()
        }
    }

    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)

        // Stores the new intent so that later reads of intent in this activity see it.
        setIntent(newIntent)
        // Passes true, so content opened this way goes onto the back stack and Back returns to the
        // previous detail.
        openFragment(newIntent, true)
    }

    /**
     * Checks if two fragments have the same NX url.
     *
     * @param oldFrag          The [Fragment] to check against the new fragment for a change in content wrt the NX url.
     * @param frag             The fragment to be displayed against the original fragment.
     * @return true if both fragments carry the same NX url.
     */
    internal fun hasSameNXUrl(oldFrag: Fragment?, frag: Fragment): Boolean {
        // A null oldFrag or missing arguments gives null. Kotlin's null-safe equals treats two
        // nulls as equal: if both urls are missing the result is true, and a null old url against
        // a set new one gives false.
        val originalFragNX = oldFrag?.arguments?.getString("nxUrl")
        val newFragmentNX = frag.arguments?.getString("nxUrl")
        return originalFragNX.equals(newFragmentNX)
    }

    private fun registerBroadcastReceiver() {
        if (broadcastReceiver == null) {
            broadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(contect: Context?, intent: Intent?) {
                    // Only the rotation action is handled; other intents and a null intent are
                    // ignored.
                    if (intent != null && intent.action == "com.pelnenix.detail.toggleRotation") {
                        val isRotate = intent.getBooleanExtra("keyRotationToggle", false)
                        // A true extra gives user-controlled landscape; false or a missing extra
                        // gives portrait.
                        requestedOrientation = if (isRotate) ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                }
            }
        }
        // Local copy, because the mutable property cannot be smart-cast to non-null.
        val reg = broadcastReceiver
        if (reg != null) {
            val iFilter = IntentFilter("com.pelnenix.detail.toggleRotation")
            // Registered on every onStart, so each registration relies on the matching onStop to
            // unregister it.
            LocalBroadcastManager.getInstance(this).registerReceiver(reg, iFilter)
        }
    }

    private fun unregisterBroadcastReceiver() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver!!)
        }
    }

    private fun openFragment(intent: Intent, addToBackStack: Boolean) {
        // An intent with no data changes nothing, and both flags keep their old values.
        if (intent.getData() == null) {
            return
        }

        // Reset before the async work, so a recreation during loading runs openFragment again.
        isLoadingFinished = false
        shouldAddToBackStack = addToBackStack

        // tableName and oid may be missing from the query, and the code passes them on as null.
        val paramTable: Hashtable<String, String> = NavigatorUrl.parseQueryParameters(intent.dataString)

        val tableName = paramTable.get("tableName")
        val oid = paramTable.get("oid")
        val dataHost = if (intent.getData() != null) intent.getData()!!.host else null
        
        // Returns with isLoadingFinished left false, so a recreated activity tries this intent
        // again.
        if (dataHost.isNullOrEmpty()) {
            CCLogger.warn(
                DetailActivity::class.java, "openFragment : onPostExecute",
                "Intent host was null - returning from DetailActivity."
            )
            return
        }

        // Runs on the activity scope; if onDestroy cancels it, isLoadingFinished stays false.
        launch {
            // The restriction lookup runs on the IO dispatcher, off the main dispatcher.
            val allowed: Boolean =
                withContext(Dispatchers.IO) { GroupRestriction.isUserAllowedToViewEntity(tableName, oid) }

            // Null when the host is unknown or the table starts another screen; the coroutine then
            // just marks loading finished.
            val frag: Fragment? = getFragmentForHost(allowed, oid, tableName, dataHost, intent)
            frag?.let {
                // Arguments are filled in order: query parameters first, then extras, then nxUrl.
                // Bundle.putAll overwrites keys, so a query oid=5 with an extra oid=7 ends up as
                // 7.
                val args = Bundle()
                for ((key, value) in paramTable) {
                    args.putString(key, value)
                }
                val extras = intent.extras
                if (extras != null) {
                    args.putAll(extras)
                }

                args.putString("nxUrl", intent.getDataString())

                it.arguments = args

                val fm = supportFragmentManager
                // Skips the transaction when the manager is destroyed or the activity is
                // finishing, since the coroutine may resume after either.
                if (!fm.isDestroyed && !isFinishing) {
                    val ft = fm.beginTransaction()
                    val oldFrag = supportFragmentManager.findFragmentById(R.id.container)
                    // hasSameNXUrl needs nxUrl set in the new arguments first, which is done
                    // above.
                    if (!hasSameNXUrl(oldFrag, it)) { // Check to avoid replacing with a second copy of the same fragment
                        ft.replace(R.id.container, it, CONTENT_FRAG_TAG)

                        if (addToBackStack) {
                            ft.addToBackStack(null)
                        }
                        // Allows state loss because this commit can run after onSaveInstanceState.
                        ft.commitAllowingStateLoss()
                    }
                }
            }
            
            // Set even when no fragment was shown or replaced, so a later recreation does not
            // reload.
            isLoadingFinished = true
        }
    }

    /**
     * A denied restriction check always gives RestrictedContentFragment, whatever the host.
     * Otherwise the host string resources decide. Example: an allowed notes-edit host gives
     * EditNotesFragment.
     */
    private suspend fun getFragmentForHost(allowed: Boolean, oid: String?, tableName: String?, dataHost: String, intent: Intent): Fragment? =
        when {
            !allowed -> RestrictedContentFragment()
            dataHost == getString(R.string.cc_data_host_detail) || dataHost == getString(R.string.cc_data_host_person_detail) -> getDetailFragment(oid, tableName, intent)
            dataHost == getString(R.string.cc_data_host_notes_detail) -> MyNoteDetailFragment()
            dataHost == getString(R.string.cc_data_host_notes_edit) -> EditNotesFragment()
            else -> null
        }

    /**
     * The detail and person-detail hosts both come here and dispatch on tableName; an unknown or
     * null table gives null.
     */
    private suspend fun getDetailFragment(oid: String?, tableName: String?, intent: Intent): Fragment? {
        return when (tableName) {
            "locations" -> LocationDetailFragment()
            "organizations" -> OrganizationDetailFragment()
            "people" -> PersonDetailFragment()
            "activities" -> SessionDetailFragment()
            "schedule_items" -> AppointmentDetailFragment()
            "pages" -> PageDetailFragment()
            "maps" -> {
                // Hands the same data and extras to MapDispatchActivity.
                val mapIntent = Intent(this, MapDispatchActivity::class.java)
                val extras = intent.extras
                if (extras != null) {
                    mapIntent.putExtras(extras)
                }
                mapIntent.data = intent.data
                startActivity(mapIntent)
                // Finishes only when nothing is in the container, so a map link opened first
                // leaves no empty detail screen behind.
                if (supportFragmentManager.findFragmentById(R.id.container) == null) {
                    finish()
                }
                null
            }
            "attendees", "contacts" -> ContactablePersonDetailFragment()
            "surveys" -> {
                // With a null or empty oid nothing is launched. The survey is loaded on IO and
                // then launched, and the container is left unchanged.
                if (!oid.isNullOrEmpty()) {
                    val survey = withContext(Dispatchers.IO) { SyncObject.findFirstByOid(Survey::class.java, oid) }
                    SurveyHelper(survey, null, this).launchSurvey()
                }
                null
            }
            else -> null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Finish when returning from this request and no fragment has been opened in the container.
        if (requestCode == 2937) {
            val oldFrag = supportFragmentManager.findFragmentById(R.id.container)

            // Finishes when no fragment is in the container, so no empty screen is left behind.
            if (oldFrag == null) {
                finish()
            }
        }
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in onCreate(Bundle)
     * or onRestoreInstanceState(Bundle) (the Bundle populated by this method will be passed to both).
     *
     * @param outState Bundle in which to place your saved state.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // These two values are what onCreate reads back to decide whether to reopen.
        outState.putBoolean(IS_LOADING_FINISHED_KEY, isLoadingFinished)
        outState.putBoolean(SHOULD_ADD_TO_BACK_STACK, shouldAddToBackStack)
    }


    /** Called when the activity is no longer visible. */
    override fun onStop() {
        super.onStop()
        // Balances the registration made in onStart.
        unregisterBroadcastReceiver()
    }

    @ExperimentalCoroutinesApi
    override fun onDestroy() {
        super.onDestroy()
        // Cancels any pending openFragment coroutine before it can start a fragment transaction.
        scope.cancel()
    }

    companion object {
        private const val IS_LOADING_FINISHED_KEY = "isLoadingFinished"
        private const val SHOULD_ADD_TO_BACK_STACK = "shouldAddToBackStack"
        /**
         * Tag given to each fragment placed in R.id.container.
         */
        private const val CONTENT_FRAG_TAG = "detail_fragment_tag"
    }
}
