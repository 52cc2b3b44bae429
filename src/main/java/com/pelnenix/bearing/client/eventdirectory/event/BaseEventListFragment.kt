/*
 * Shows a swipe-refreshable, paged list of directory events and turns taps on its cards into open,
 * download, password-check, login or delete flows. Rows come from the loader that createLoader
 * returns, through LightWeightEventsLoaderCallback. A second cursor loader tracks which events are
 * downloaded, and both feed the one shared adapter. Refreshes travel as a local broadcast: the
 * pull gesture sends it, and the receiver registered between onStart and onStop answers with
 * doRefresh, which restarts the row loader. An endless scroll listener asks the loader for more
 * pages and shows or hides the bottom hint, while the empty, error and offline views are rebuilt
 * from the query, network state and data-center setting.
 */
package com.pelnenix.bearing.client.eventdirectory.event

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.Observer
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.account.SecureLoginPromptFragment
import com.pelnenix.bearing.client.eventdirectory.controller.DataCenterSwitchDialog
import com.pelnenix.bearing.client.eventdirectory.controller.EventDeletionConfirmDialog
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment
import com.pelnenix.bearing.client.global.controller.RecyclerFragment
import com.pelnenix.bearing.client.global.controller.list.EndlessOnScrollListener
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.CheckEventAccessDialog
import com.pelnenix.bearing.client.navigation.access.CheckPasswordDelegate
import com.pelnenix.bearing.client.navigation.access.checkEventPassword
import com.pelnenix.bearing.client.navigation.access.downloadEventIntent
import com.pelnenix.bearing.client.navigation.access.openEventIntent
import com.pelnenix.bearing.client.util.db.AppContentProvider
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.analytics.TrackedParameterValue
import com.pelnenix.util.asSequence
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.getStringOrNull
import com.pelnenix.view.EmptyListViewHolder
import com.pelnenix.view.HeaderDecoration
import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Parent class for displaying event lists.
 */
@ExperimentalCoroutinesApi
abstract class BaseEventListFragment :
    RecyclerFragment(),
    CoroutineScope,
    EventDeletionConfirmDialog.OnDeletedListener,
    EventDeletionConfirmDialog.OnDismissedListener {
    /**
     * The SupervisorJob keeps one failed launch from cancelling the others. The scope stays active
     * until onDestroy calls cancel, so it also spans the time between onDestroyView and onDestroy.
     */
    private val scope =
        CoroutineScope(Dispatchers.Main) + SupervisorJob() + CoroutineName("BaseEventListFragment")

    /**
     * Every bare launch in this class therefore runs on the main dispatcher under scope's job.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Assigned by setupEmptyView on each view creation and each doSearch. Its EmptyListItem is
     * what onSaveInstanceState stores.
     */
    lateinit var emptyListViewHolder: EmptyListViewHolder
        private set
    /**
     * Holds the result of each initLoader or restartLoader call. It is null when that loader is
     * not an EventsListAsyncTaskLoader, as with the default createLoader, and after onLoaderReset.
     * Paging requests go through it.
     */
    internal var loader: EventsListAsyncTaskLoader? = null
    /**
     * A new adapter is made per view in onCreateView. It starts with hasMore true until the first
     * finished load sets the real value.
     */
    internal var adapter: EventsListRecyclerAdapter? = null
    private var dataCenterEmptyState: LinearLayout? = null
    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var headerDecoration: HeaderDecoration? = null
    /**
     * Non-null only while attached to the current RecyclerView, so onStart adds it exactly once
     * per view.
     */
    private var loadMoreListener: EndlessOnScrollListener? = null
    /**
     * Non-null exactly while registered with LocalBroadcastManager.
     */
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * The swipe helper attached to the RecyclerView. closeOpenedPreItem on it slides a revealed
     * card shut.
     */
    private var helper: ItemTouchHelperExtension? = null

    // Lets the event cards be swiped sideways to reveal their actions
    private val itemTouchHelperCallback: ItemTouchHelperExtension.Callback by lazy {
        object : ItemTouchHelperExtension.Callback() {
            /**
             * No drag flags and only START as a swipe direction, so a card can be swiped toward
             * the start edge and never dragged.
             */
            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int = ItemTouchHelperExtension.Callback.makeMovementFlags(0, ItemTouchHelper.START)

            /**
             * Returning false rejects every move, so rows keep their order.
             */
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean = false

            /**
             * Empty body: a finished swipe changes neither the adapter nor stored data.
             */
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }
        }
    }

    /**
     * A non-empty value means search results are showing. That disables pull-to-refresh and
     * switches the empty view to search messages. It is set from arguments, saved state or
     * doSearch.
     */
    var query: String? = null
        private set

    /**
     * When true, allEventsMyEventsChoice reports the my-events filter whatever the user kind.
     */
    var showOnlyMyEvents: Boolean = false

    /**
     * My-events wins first. Otherwise a temporary user gets the transient all-events filter and
     * any other user the plain all-events filter.
     */
    val allEventsMyEventsChoice: Int
        get() {
            if (showOnlyMyEvents) {
                return MyEventsFilterListener.FILTER_MY_EVENTS
            }

            return if (User.getInstance().isTemp) {
                MyEventsFilterListener.FILTER_ALL_TRANSIENT
            }  else {
                MyEventsFilterListener.FILTER_ALL_EVENTS
            }
        }

    /**
     * The bottom hint panel, shown at the end of a list with no more pages and hidden on leaving
     * the end, on reloads and on searches.
     */
    internal var eventsListHint: LinearLayout? = null
    private var hintHeader: TextView? = null
    private var hintBody: TextView? = null
    private var eventsListHintAction: TextView? = null

    /**
     * Context attached to this list's analytics calls. Null is allowed and is passed through as
     * is.
     */
    abstract fun getMetricContext(): TrackedParameterContext?

    override fun getContentId(): Int = R.layout.events_list_layout

    /**
     * Builds the adapter and swipe helper for the new RecyclerView, prepares the offline header
     * decoration, and binds the hint and data-center views. It runs before onViewCreated, which
     * relies on these fields being set.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The superclass inflates getContentId's layout and sets up recyclerView, which the lines
        // below use.
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        val rootAdapter = EventsListRecyclerAdapter().apply {
            setEventActionListener(EventActionListener())
            setHasMore(true)
        }
        adapter = rootAdapter
        recyclerView.adapter = adapter
        helper = ItemTouchHelperExtension(itemTouchHelperCallback)
        helper?.attachToRecyclerView(recyclerView)
        // Inflated without attaching. It only appears as a RecyclerView item decoration, added and
        // removed by showOfflineHeader and hideOfflineHeader.
        val offlineHeader = inflater.inflate(R.layout.offline_state_list_view, container, false)
        if (ApplicationDelegate.isAttendeeHubApp()) {
            val offlineMessage =
                offlineHeader.findViewById<TextView>(R.id.offline_state_list_view)
            offlineMessage?.setText(R.string.directory_cc_app_offline_event_list_message)
        }
        headerDecoration = HeaderDecoration(offlineHeader)
        // A deletion dialog restored by the fragment manager is found by its tag and pointed at
        // this new fragment instance. Its confirm and dismiss then reach onEventDeleted and
        // onDialogDismissed here.
        val dialog = parentFragmentManager.findFragmentByTag(EventDeletionConfirmDialog.TAG) as EventDeletionConfirmDialog?
        dialog?.setOnDeletedListener(this)
        dialog?.setOnDismissedListener(this)
        // Initial search from the arguments. onViewCreated replaces it with a saved query when
        // there is one.
        query = arguments?.getString("query")

        dataCenterEmptyState = rootView?.findViewById(R.id.data_center_empty_state)
        dataCenterEmptyState?.let {
            val action = it.findViewById<TextView>(R.id.data_center_empty_state_action)
            action?.setOnClickListener(getOpenDataCenterSwitchListener())
        }

        eventsListHint = rootView?.findViewById(R.id.events_list_hint)
        // Drawable alpha runs from 0 to 255, so 15 leaves only a faint tint of the button color
        // behind the custom-app hint.
        if (ApplicationDelegate.isCustomApp()) {
            eventsListHint?.setBackgroundColor(resources.getColor(R.color.app_button_color))
            val bg = eventsListHint?.background
            bg?.setAlpha(15)
        } else {
            eventsListHint?.setBackgroundColor(resources.getColor(R.color.app_navigation_bar_color))
        }

        hintHeader = rootView?.findViewById(R.id.events_list_hint_header)
        hintBody = rootView?.findViewById(R.id.events_list_hint_body)
        eventsListHintAction = rootView?.findViewById(R.id.events_list_hint_action)

        return rootView
    }

    /**
     * The returned listener checks hasDataCenterSwitcher at click time, not when it is created. If
     * the switcher is unavailable by then, the click does nothing.
     */
    private fun getOpenDataCenterSwitchListener(): (View) -> Unit = fn@{
        if (!hasDataCenterSwitcher()) {
            return@fn
        }
        DataCenterSwitchDialog.newInstance(2)
            .show(parentFragmentManager, null)
    }

    /**
     * Stores the empty-state content and the current search, so a recreated fragment reuses them
     * in onViewCreated instead of recomputing from the network state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("emptyStateParcelable", emptyListViewHolder.emptyListItem)
        outState.putString("query", query)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Stays null without saved state, which makes setupEmptyView compute a fresh empty view.
        var item: EmptyListViewHolder.EmptyListItem? = null
        if (savedInstanceState != null) {
            item = savedInstanceState.getParcelable("emptyStateParcelable")
            // A saved query overrides the argument, so a search made after creation survives
            // recreation.
            savedInstanceState.getString("query")?.let { query = it }
        }

        setupEmptyView(view, item)

        swipeRefreshLayout = view.findViewById(R.id.list_swipe_refresh)!!
        swipeRefreshLayout.setOnRefreshListener {
            // The registered receiver reloads the list when this broadcast arrives
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(Intent("com.pelnenix.eventDirectory.needsRefresh"))
        }
        // Pull-to-refresh only works for the plain list. For example, query "abc" disables it,
        // while null or "" enables it.
        swipeRefreshLayout.setEnabled(TextUtils.isEmpty(query))
        // Lifts the hint 100 above the refresh layout's z, so it draws over the list instead of
        // under it.
        eventsListHint?.z = swipeRefreshLayout.z + 100
    }

    /**
     * Shown when a load fails. It hides the data-center state and re-enables refresh even during a
     * search. Its retry button clears the submitted search and expands the search view, but does
     * nothing when the activity is not an EventDirectoryController.
     */
    fun updateErrorView() {
        dataCenterEmptyState?.visibility = View.GONE
        swipeRefreshLayout.isEnabled = true

        emptyListViewHolder.hideAllElements()
        emptyListViewHolder.setIconDrawableRes(R.drawable.icon_search_empty)
        emptyListViewHolder.descriptionText = getString(R.string.directory_request_error_search_message)
        emptyListViewHolder.actionButtonText = getString(R.string.directory_request_error_retry_button_title)
        emptyListViewHolder.setActionButtonOnClickListener {
            val controller: EventDirectoryController? = activity as? EventDirectoryController
            if (controller != null) {
                val searchParcel = controller.searchParcel
                searchParcel.setSubmittedSearch("")
                controller.expandSearchView()
            }
        }
    }

    /**
     * Without a saved item, the empty view is computed from the query and network state. With one,
     * the saved content is reused as is, and only the data-center state is shown again for a
     * search while a switcher is available.
     */
    private fun setupEmptyView(root: View?, item: EmptyListViewHolder.EmptyListItem?) {
        if (item == null) {
            emptyListViewHolder = EmptyListViewHolder(root)
            updateEmptyView()
        } else {
            emptyListViewHolder = EmptyListViewHolder(root, item)
            if (hasDataCenterSwitcher() && !TextUtils.isEmpty(query)) {
                dataCenterEmptyState?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Hides every element first, so texts from an earlier state cannot linger. It then picks
     * search or list messages by whether query is empty.
     */
    fun updateEmptyView() {
        emptyListViewHolder.hideAllElements()
        dataCenterEmptyState?.visibility = View.GONE
        if (!TextUtils.isEmpty(query)) {
            updateSearchEmptyView()
        } else {
            updateListEmptyView()
        }
    }

    /**
     * Online with a switcher, the data-center empty state, whose button opens the switch dialog,
     * stands in for the texts. Online without one, a no-results icon, title and body are set.
     * Offline, only a title is set.
     */
    private fun updateSearchEmptyView() {
        if (NetworkAvailabilityCheck.isOnline()) {
            if (hasDataCenterSwitcher()) {
                dataCenterEmptyState?.visibility = View.VISIBLE
            } else {
                emptyListViewHolder.setIconDrawableRes(R.drawable.icon_search_empty)
                emptyListViewHolder.titleText = getString(R.string.directory_search_result_empty_set_title)
                emptyListViewHolder.descriptionText = getString(R.string.directory_search_result_empty_set_body)
            }
        } else {
            emptyListViewHolder.titleText = getString(R.string.directory_offline_search_message)
        }
    }

    /**
     * Online shows the list's empty-set icon and texts. Offline shows only a title, which is
     * worded for the attendee-hub app when that applies, and passes 0 for the icon.
     */
    private fun updateListEmptyView() {
        if (NetworkAvailabilityCheck.isOnline()) {
            emptyListViewHolder.setIconDrawableRes(R.drawable.icon_search_empty)
            emptyListViewHolder.titleText = getString(R.string.directory_event_list_empty_set_title)
            emptyListViewHolder.descriptionText = getString(R.string.directory_event_list_empty_set_body)
        } else {
            var msgId = R.string.directory_offline_event_list_message
            if (ApplicationDelegate.isAttendeeHubApp()) {
                msgId = R.string.directory_cc_app_offline_event_list_message
            }
            emptyListViewHolder.titleText = getString(msgId)
            emptyListViewHolder.setIconDrawableRes(0)
        }
    }

    /**
     * Both branches use the same header. The body text and whether the action button shows depend
     * on hasDataCenterSwitcher, which is checked again on every resume and refresh.
     */
    private fun updateEventsListHint() {
        if (hasDataCenterSwitcher()) {
            hintHeader?.setText(R.string.data_center_switch_hint_header)
            hintBody?.setText(R.string.data_center_switch_hint_body)
            eventsListHintAction?.let {
                it.setText(R.string.data_center_switch_hint_action)
                it.visibility = View.VISIBLE
                it.setOnClickListener(getOpenDataCenterSwitchListener())
            }
        } else {
            eventsListHintAction?.visibility = View.GONE
            hintHeader?.setText(R.string.data_center_switch_hint_header)
            hintBody?.setText(R.string.directory_password_hint_body)
        }
    }

    /**
     * Turns on the spinner first. The loader callbacks or downloadedEventsUpdated turn it off. It
     * then resets the scroll listener's loading state and restarts the row loader, dropping its
     * old data. The hint, empty view and offline header are updated even when the fragment is
     * detached and no loader restarts.
     */
    fun doRefresh() {
        swipeRefreshLayout.isRefreshing = true
        loadMoreListener?.resetLoadingState()
        if (activity != null) {
            val loaderManager = LoaderManager.getInstance(this)
            loader = loaderManager.restartLoader(
                getLoaderId(),
                null,
                LightWeightEventsLoaderCallback()
            ) as? EventsListAsyncTaskLoader
        }
        updateEventsListHint()
        updateEmptyView()
        updateOfflineHeader()
    }

    /**
     * Sets the new query before restarting the loader, so a loader that reads query sees the new
     * search. The empty view is rebuilt from scratch rather than restored.
     */
    fun doSearch(query: String?) {
        this.query = query
        if (activity != null) {
            hideEventsListHint()
            setupEmptyView(view, null)

            val loaderManager = LoaderManager.getInstance(this)
            this.loader = loaderManager.restartLoader(
                getLoaderId(),
                null,
                LightWeightEventsLoaderCallback()
            ) as? EventsListAsyncTaskLoader
            // Jumps to the top so new results are not shown from the old list's scroll position.
            recyclerView.scrollToPosition(0)
            // Same rule as in onViewCreated: refresh is enabled only without a search.
            swipeRefreshLayout.isEnabled = TextUtils.isEmpty(query)
        }
    }

    /**
     * initLoader reconnects to a loader that survived recreation, without reloading. The
     * downloaded-events loader is started next to the row loader under its own id.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Prepare the loaders. Either re-connect with an existing one, or start a new one.
        val loaderManager = LoaderManager.getInstance(this)
        this.loader = loaderManager.initLoader(
            getLoaderId(),
            null,
            LightWeightEventsLoaderCallback()
        ) as? EventsListAsyncTaskLoader
        loaderManager.initLoader(
            R.id.cc_ed_downloaded_events_loader,
            null,
            DownloadedEventsLoaderCallback()
        )
    }

    override fun onStart() {
        super.onStart()
        // Kept across stop and start so the scroll listener is added to each RecyclerView only
        // once; onDestroyView and onDestroy clear the reference.
        if (loadMoreListener == null) {
            // createEndlessOnScrollListener needs recyclerView's layout manager to be set by now.
            loadMoreListener = createEndlessOnScrollListener()
            recyclerView.addOnScrollListener(loadMoreListener!!)
        }

        // Refresh broadcasts are received only between onStart and onStop, so one sent while the
        // fragment is stopped is missed. The header is also re-checked, since the network may have
        // changed while stopped.
        registerBroadcastReceiver()
        updateOfflineHeader()
    }

    override fun onResume() {
        super.onResume()
        // The switcher may have changed while paused, for example after a login, so the hint texts
        // are recomputed.
        updateEventsListHint()
        // Closes any card left swiped open.
        helper?.closeOpenedPreItem()
    }

    /**
     * Closes the card that was swiped open to reach delete once its confirmation dialog is
     * dismissed.
     */
    override fun onDialogDismissed() {
        helper?.closeOpenedPreItem()
    }

    override fun onStop() {
        super.onStop()
        unregisterBroadcastReceiver()
    }

    /**
     * Drops the listener tied to the old RecyclerView, so onStart adds a fresh one to the next
     * view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        loadMoreListener = null
    }

    override fun onDestroy() {
        super.onDestroy()

        loadMoreListener = null
        // Cancels scope's job, which stops every coroutine still launched from this fragment.
        cancel()
    }

    /**
     * The loader of the list's rows. The subclasses page the event directory of the server; this
     * default pulls the stored events as live data from EventGateway.
     */
    protected open fun createLoader(): Loader<List<Any>> {
        // Delivers one list per load, then keeps an observer on the gateway's allEvents. Each
        // later change calls onContentChanged, which makes the loader load again and swap in a new
        // observer.
        return object: AsyncTaskLoader<List<Any>>(context as Context) {

            /**
             * Replaced on every start by onStartLoading.
             */
            lateinit var eventGateway: EventGateway
            /**
             * Only the observer from the latest load stays registered. stopLoading and onReset
             * remove it.
             */
            lateinit var observer: Observer<List<Event>>

            /**
             * Runs the same cleanup as the top-level deleteEvent, but on IO in GlobalScope without
             * waiting, and without the content-provider delete. Every row built by this loader
             * calls it as its delete listener.
             */
            fun deleteEvent(event: LightWeightEvent) {
                GlobalScope.launch(Dispatchers.IO) {
                    (SyncObject.findFirstByOid(Event::class.java, event.oid) as? Event).apply {
                        EventRemovalTask(event.oid).removeEvent()

                        User.getInstance().clearEventProfile(event.oid)
                        SurveyRespondentAccessToken.clearRespondentForEvent(event.oid)

                        PreferencesHelper.deleteLocalSharedPreferenceForEvent(event.oid)

                        this?.delete()
                    }
                }
            }

            /**
             * Forces a fresh load on every start rather than handing back a cached result.
             */
            override fun onStartLoading() {
                forceLoad()
                eventGateway = EventGateway.GlobalEventGateway(context)
            }

            /**
             * Removes the observer, so changes made while the loader is stopped do not trigger
             * reloads.
             */
            override fun stopLoading() {
                super.stopLoading()
                if (::observer.isInitialized) {
                    eventGateway.allEvents.removeObserver(observer)
                }
            }

            /**
             * Blocks the loader thread until the observer is registered on the main thread.
             * observeForever hands the current value to a new observer at once. That first call
             * fills result, so the list returned here is the gateway's current content. For
             * example, three stored events come back as three rows, newest start date first.
             */
            override fun loadInBackground(): MutableList<Any>? = runBlocking {
                val result: MutableList<Any> = mutableListOf()
                handleEventDirectoryMetricsInteraction(getMetricContext())

                // The old observer is kept so it can be removed before the new one is added,
                // leaving a single observer in place across reloads.
                val previous = if (::observer.isInitialized) observer else null
                // Stays false during observeForever's immediate first call. Otherwise that call
                // would trigger a new load, which would register again and loop.
                var registered = false
                observer = Observer {
                    // Null or empty data leaves result empty. The load then returns an empty list,
                    // not null, so the callback shows the empty view instead of the error view.
                    if (it != null && it.isNotEmpty()) {
                        // Each Event becomes a row whose delete listener calls this loader's
                        // deleteEvent, and the rows are then ordered by start date, latest first.
                        val mapped = it.map {
                            LightWeightEvent.fromEvent(it).apply {
                                deleteListener =
                                    object: OnDeleteListener<LightWeightEvent> {
                                        override fun onDelete(item: LightWeightEvent) {
                                            deleteEvent(item)
                                        }
                                    }
                            }
                        }.sortedByDescending { it.startDate }
                        result.addAll(mapped)
                    }

                    if (registered) {
                        onContentChanged()
                    }
                }
                // observeForever must be called on the main thread
                withContext(Dispatchers.Main) {
                    // Removal and registration happen together on the main thread, so two
                    // observers are never registered at once.
                    previous?.let { eventGateway.allEvents.removeObserver(it) }
                    eventGateway.allEvents.observeForever(observer)
                    registered = true
                }
                // Holds whatever the first call added. If allEvents has no value yet, this is an
                // empty list.
                result
            }

            /**
             * A reset loader must not be woken again by the gateway, so its observer is removed
             * here as well.
             */
            override fun onReset() {
                super.onReset()
                if (::observer.isInitialized) {
                    eventGateway.allEvents.removeObserver(observer)
                }
            }
        }
    }

    /**
     * Logs that the directory list was looked at, in the given context (current and future, past
     * or search).
     */
    protected fun handleEventDirectoryMetricsInteraction(metricContext: TrackedParameterContext?) {
        // Logs the directory action with no action value, using the caller's context.
        AnalyticsEngine.logEventDirectoryMetrics(metricContext, TrackedActionType.EVENT_DIRECTORY_ACTION, null as String?)
    }

    @VisibleForTesting
    fun createEndlessOnScrollListener(): EndlessOnScrollListener {
        // The cast throws if the layout manager is not a LinearLayoutManager.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        return object : EndlessOnScrollListener(layoutManager) {
            /**
             * Set by onLoadMore, so the next scroll callback updates the offline header once.
             */
            private var updateHeader = false
            /**
             * Asks for the next page only when the adapter reports more pages and holds more than
             * one item. A list with 0 or 1 items never pages, and neither does one whose loader
             * field is null.
             */
            override fun onLoadMore() {
                if (activity != null) {
                    val adapter = adapter
                    if (adapter != null && adapter.hasMore() && adapter.itemCount > 1) {
                        eventsListHint?.visibility = View.GONE
                        loader?.loadNextPage()
                    }
                }
                updateHeader = true
            }

            /**
             * The hint appears only at the true bottom, when no further page is expected.
             */
            override fun onReachEnd() {
                adapter?.let {
                    if (!it.hasMore()) {
                        launch {
                            showEventsListHint()
                        }
                    }
                }
            }

            /**
             * Launched on the main scope, like the other view changes triggered by scrolling.
             */
            override fun onLeaveEnd() {
                launch {
                    hideEventsListHint()
                }
            }

            /**
             * Updates the header at most once per onLoadMore and clears the flag right after
             * launching, so the next scroll does not repeat it.
             */
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (updateHeader) {
                    launch {
                        updateOfflineHeader()
                    }
                    updateHeader = false
                }
            }
        }
    }

    /**
     * Does nothing while a receiver is registered, so repeated starts never register it twice.
     * Both the user-updated and needs-refresh actions lead to doRefresh.
     */
    fun registerBroadcastReceiver() {
        if (broadcastReceiver == null) {
            broadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    when (intent.action) {
                        "com.pelnenix.userUpdated",
                        "com.pelnenix.eventDirectory.needsRefresh" -> doRefresh()
                    }
                }
            }

            val actionReceiver = IntentFilter()
            addIntentFilters(actionReceiver)

            broadcastReceiver?.let {
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .registerReceiver(it, actionReceiver)
            }
        }
    }

    /**
     * These actions must match the branches of the receiver's when block. An action added in only
     * one place is either never delivered or ignored.
     */
    private fun addIntentFilters(actionReceiver: IntentFilter) {
        actionReceiver.addAction("com.pelnenix.eventDirectory.needsRefresh")
        actionReceiver.addAction("com.pelnenix.userUpdated")
    }

    /**
     * Clearing the field afterwards lets the next registerBroadcastReceiver create and register a
     * receiver again.
     */
    fun unregisterBroadcastReceiver() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .unregisterReceiver(broadcastReceiver!!)
            broadcastReceiver = null
        }
    }

    /**
     * Removing before adding keeps the decoration from being added twice when this runs
     * repeatedly, such as after each page while offline.
     */
    private fun showOfflineHeader() {
        if (headerDecoration != null) {
            recyclerView.removeItemDecoration(headerDecoration!!)
            recyclerView.addItemDecoration(headerDecoration!!)
        }
    }

    private fun hideOfflineHeader() {
        headerDecoration?.let {
            recyclerView.removeItemDecoration(it)
        }
    }

    /**
     * Checks the network on each call: online hides the header and offline shows it.
     */
    internal fun updateOfflineHeader() {
        if (NetworkAvailabilityCheck.isOnline()) {
            hideOfflineHeader()
        } else {
            showOfflineHeader()
        }
    }

    /**
     * Starts a 300 ms fade-in and makes the hint visible, even if it already is.
     */
    fun showEventsListHint() {
        val fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in)
        fadeInAnimation.setDuration(300)
        eventsListHint?.startAnimation(fadeInAnimation)
        eventsListHint?.visibility = View.VISIBLE
    }

    /**
     * Animates only a visible hint, so hiding an already hidden one does nothing. The fade-out
     * lasts 150 ms.
     */
    fun hideEventsListHint() {
        eventsListHint?.let {
            if (it.visibility == View.VISIBLE) {
                val fadeOutAnimation = AnimationUtils.loadAnimation(it.context, R.anim.fade_out)
                fadeOutAnimation.setDuration(150)
                it.startAnimation(fadeOutAnimation)
                it.visibility = View.GONE
            }
        }
    }

    /**
     * Needs both the data-center switch feature and an authenticated user. Either one missing
     * hides every switcher entry point.
     */
    private fun hasDataCenterSwitcher(): Boolean =
        ApplicationDelegate.isDataCenterSwitchEnabled() &&
            AuthenticationHelper.isAuthenticated()

    /**
     * Queries only the oid column of event rows whose is_downloaded equals "1". CursorLoader
     * queries again when the provider reports a change to that URI.
     */
    inner class DownloadedEventsLoaderCallback: LoaderManager.LoaderCallbacks<Cursor> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> =
            CursorLoader(
                requireContext(),
                AppContentProvider.getEventsUri(),
                arrayOf("oid"),
                "is_downloaded = ?",
                arrayOf("1"),
                null)

        override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
            downloadedEventsUpdated(data)
        }

        override fun onLoaderReset(loader: Loader<Cursor>) {
            // do nothing
        }
    }

    inner class LightWeightEventsLoaderCallback : LoaderManager.LoaderCallbacks<List<Any>> {
        /**
         * Each start or restart builds its loader through createLoader, so subclasses choose what
         * is loaded.
         */
        override fun onCreateLoader(id: Int, args: Bundle?) = createLoader()
        override fun onLoadFinished(loader: Loader<List<Any>>, data: List<Any>?) {
            // List is null if there was an error while loading.
            if (data != null) {
                hideEventsListHint()
                adapter?.let { adapter ->
                    adapter.setHasMore((loader as? EventsListAsyncTaskLoader)?.hasMore() ?: false)
                    adapter.swapData(data)
                }
                // Clears the end state, then runs a scroll callback with no movement, so paging
                // and the end check happen without the user scrolling.
                loadMoreListener?.let { listener ->
                    listener.resetAtEnd()
                    // As a scroll does: asks for the next page while the list still fits the screen
                    // (after a reload no layout does), then checks the end.
                    listener.onScrolled(recyclerView, 0, 0)
                }
            } else {
                // A null list means the load failed, so the error view with its retry replaces the
                // list.
                updateErrorView()
            }
            // Cleared in both branches, so a failed load does not leave the spinner running.
            swipeRefreshLayout.isRefreshing = false
        }

        override fun onLoaderReset(loader: Loader<List<Any>>) {
            swipeRefreshLayout.isRefreshing = false
            // Drops the reference, so paging never reaches a reset loader.
            this@BaseEventListFragment.loader = null
        }
    }

    inner class EventActionListener : IEventAction {
        /**
         * Picks one route. A locked event that was never opened goes through the password check,
         * and this check wins even when login is needed. Otherwise, a login-required event without
         * event login gets the secure login prompt, a downloaded event opens, and any other event
         * downloads. For example, an unlocked, downloaded event with no login needed opens at
         * once.
         */
        override fun openEvent(lightWeightEvent: LightWeightEvent, isDownloaded: Boolean) {
            // Captures the search at tap time, so later edits to the query do not change what is
            // passed on.
            val query = query
            logMetricForEventAction(
                if (isDownloaded) TrackedParameterValue.EVENT_ACTION_OPEN else TrackedParameterValue.EVENT_ACTION_DOWNLOAD,
                lightWeightEvent
            )
            // The event's data center is stored before the download starts, so later steps can
            // look it up by oid.
            if (!isDownloaded) {
                // Remember which data center the event is downloaded from
                PreferencesHelper.setEventDataCenter(lightWeightEvent.oid, lightWeightEvent.dataCenter)
            }
            launch {
                // The authentication lookup runs on IO. The UI branches after it run back on the
                // main dispatcher.
                val redirectToLogin = withContext(Dispatchers.IO) {
                    lightWeightEvent.isLoginRequired &&
                            !User.getInstance().isAuthenticatedInEvent(lightWeightEvent.oid)
                }

                if ((lightWeightEvent.type == "locked") && !PreferencesHelper.hasEventOpenedBefore(lightWeightEvent.oid)) {
                    // A detached fragment stops the flow here without a password check.
                    val context = context ?: return@launch
                    checkEventPassword(
                        context,
                        query,
                        lightWeightEvent,
                        isDownloaded,
                        this@BaseEventListFragment,
                        object : CheckPasswordDelegate {
                            private lateinit var progressDialog: ThemedProgressDialogFragment
                            override fun getMetricContext(): TrackedParameterContext? =
                                this@BaseEventListFragment.getMetricContext()

                            override fun startProgress() {
                                progressDialog = ThemedProgressDialogFragment().apply {
                                    setStyle(ThemedProgressDialogFragment.Style.APP)
                                    show(
                                        this@BaseEventListFragment.parentFragmentManager,
                                        "themed_progress_dialog_fragment"
                                    )
                                }
                            }

                            override fun stopProgress() {
                                progressDialog.dismissAllowingStateLoss()
                            }

                            override fun onError(response: ErrorHttpResult) {
                                CheckEventAccessDialog.newInstance(
                                    lightWeightEvent,
                                    getMetricContext(),
                                    isDownloaded
                                ).show(parentFragmentManager, null)
                            }

                            // Starts the returned intent only while the fragment still has a host.
                            override fun onSucess(intent: Intent) {
                                if (host != null) {
                                    startActivity(intent)
                                }
                            }
                        })
                } else if (redirectToLogin) {
                    showSecureLoginPrompt(lightWeightEvent, query)
                } else if (isDownloaded) {
                    startOpenEventIntent(lightWeightEvent)
                } else {
                    startDownloadEventIntent(lightWeightEvent, query)
                }
            }
        }

        /**
         * Does nothing when the fragment is detached. The search is passed along with the download
         * intent.
         */
        fun startDownloadEventIntent(event: LightWeightEvent, search: String?) {
            context?.apply {
                downloadEventIntent(
                    this,
                    event,
                    search,
                    "",
                    getMetricContext()
                ).also {
                    startActivity(it)
                }
            }
        }

        fun startOpenEventIntent(event: LightWeightEvent) {
            startActivity(openEventIntent(context, event, null))
        }

        /**
         * Logs the delete action, then asks for confirmation. The dialog's tag lets onCreateView
         * reconnect it after recreation, and the real removal happens in onEventDeleted.
         */
        override fun deleteEvent(lightWeightEvent: LightWeightEvent) {
            logMetricForEventAction(
                value = TrackedParameterValue.EVENT_ACTION_DELETE,
                event = lightWeightEvent
            )
            EventDeletionConfirmDialog.newInstance(lightWeightEvent)
                .apply {
                    setOnDeletedListener(this@BaseEventListFragment)
                    setOnDismissedListener(this@BaseEventListFragment)
                }
                .show(parentFragmentManager, EventDeletionConfirmDialog.TAG)
        }

        private fun logMetricForEventAction(value: TrackedParameterValue, event: LightWeightEvent) {
            AnalyticsEngine.apply {
                logEventDirectoryMetrics(
                    actionContext = getMetricContext(),
                    action = TrackedActionType.EVENT_DIRECTORY_ACTION,
                    eventObject = event,
                    actionValue = value
                )
            }
        }
    }

    /**
     * Runs after the user confirms. It waits for the top-level deleteEvent to finish clearing
     * storage before touching the list. Only hidden events, or any event in the attendee-hub app,
     * are removed from the adapter. Other rows stay in it.
     */
    override fun onEventDeleted(lightWeightEvent: LightWeightEvent) {
        AnalyticsEngine.logEventDirectoryMetrics(
            actionContext = TrackedParameterContext.ACTION_CONTEXT_DIRECTORY_LIST,
            action = TrackedActionType.EVENT_REMOVED,
            eventOid = lightWeightEvent.oid
        )
        launch {
            deleteEvent(lightWeightEvent)
            if (shouldRemove(lightWeightEvent)) {
                adapter?.removeAnEvent(lightWeightEvent)
            }

            // After a delete, a directory activity whose search is collapsed re-checks whether to
            // show its search screen.
            val controller = activity as? EventDirectoryController
            controller?.let {
                val searchParcel = it.searchParcel
                if (searchParcel != null && !searchParcel.isSearchExpanded) {
                    it.checkShowingSearchScreen()
                }
            }
        }
    }

    /**
     * True for events of type "hidden", and for every event in the attendee-hub app.
     */
    private fun shouldRemove(lightWeightEvent: LightWeightEvent) : Boolean {
        return "hidden" == lightWeightEvent.type || ApplicationDelegate.isAttendeeHubApp()
    }

    @VisibleForTesting
    fun downloadedEventsUpdated(data: Cursor?) {
        val downloadedEvents = when {
                data != null && data.count > 0 -> data.asSequence()
                    .mapNotNull { it.getStringOrNull("oid") }
                    .toHashSet()
                data != null -> emptySet<String>().also {
                    updateEmptyView()
                }
                else -> emptySet<String>().also {
                    updateErrorView()
                }
        }

        adapter?.swapDownloadedEvent(downloadedEvents)
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Adds the prompt without a container view under its TAG. The caller passes the current search
     * as shortCode.
     */
    fun showSecureLoginPrompt(lightWeightEvent: LightWeightEvent, shortCode: String?) {
        val prompt = SecureLoginPromptFragment.newInstance(lightWeightEvent, shortCode)
        parentFragmentManager.beginTransaction()
            .add(prompt, SecureLoginPromptFragment.TAG)
            .commit()
    }

    /**
     * Builds the event directory URL, using the global event search endpoint when it is enabled.
     */
    protected val baseEventDirectoryUrl: CompassUriBuilder
        get() {
            val cUBuilder: CompassUriBuilder
            // Builds a new builder on each read, so callers can append parameters without changing
            // other callers' URLs. Global search adds app_oid next to agent. The plain directory
            // sends only agent.
            if (ApplicationDelegate.isGlobalEventSearchEnabled()) {
                cUBuilder =
                    CompassUriBuilder(CompassUriBuilder.UrlType.V3_GLOBAL_EVENT_LIST_DIRECTORY)
                cUBuilder.appendQueryParameter("agent", "android")
                cUBuilder.appendQueryParameter(
                    "app_oid",
                    CompassUriBuilder.getAppOid()
                )
            } else {
                cUBuilder =
                    CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_LIST_DIRECTORY)
                cUBuilder.appendQueryParameter("agent", "android")
            }

            return cUBuilder
        }

    /**
     * Must differ from R.id.cc_ed_downloaded_events_loader and from any other loader id of this
     * fragment, since both loaders share one LoaderManager.
     */
    protected abstract fun getLoaderId(): Int
}

/**
 * Removes the event's row from the local events table off the main thread. A stored event first
 * has its downloaded content, user profile, respondent token and event preferences cleared; the
 * caller suspends until all steps finish.
 */
@VisibleForTesting
internal suspend fun deleteEvent(event: LightWeightEvent) {
    // The calling main-thread coroutine suspends here until every step on IO has finished.
    withContext(Dispatchers.IO) {
        val oid = event.oid
        val storedEvent = SyncObject.findFirstByOid(Event::class.java, oid) as Event?
        if (storedEvent != null) {
            EventRemovalTask(oid).removeEvent()

            User.getInstance().clearEventProfile(oid)
            SurveyRespondentAccessToken.clearRespondentForEvent(oid)

            PreferencesHelper.deleteLocalSharedPreferenceForEvent(oid)
        }

        // The row is deleted by oid whether or not a stored Event was found. An event with no
        // stored copy skips only the cleanup above.
        ApplicationDelegate.getContext().contentResolver.delete(
            AppContentProvider.getEventsUri(),
            "oid = ?",
            arrayOf(event.oid)
        )
    }
}
