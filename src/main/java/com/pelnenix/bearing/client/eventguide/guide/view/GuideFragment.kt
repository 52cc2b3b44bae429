/*
 * Wires the guide screen's data-bound layout to an activity-scoped GuideViewModel and to
 * view-local models for the quick links and the countdown. onCreateView builds the header, hooks
 * the card list to the collapsing toolbar and the swipe layout to the loading flag, and attaches
 * the quick-link resize listener. onDestroyView detaches exactly those listeners. onStart and
 * onStop pair up the countdown timer and the user broadcast receiver.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.CountdownViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.QuickLinksViewModel
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.databinding.EventCountdownLayoutBinding
import com.pelnenix.bearing.databinding.NaxGuideLayoutBinding
import com.pelnenix.bearing.databinding.QuickLinksLayoutBinding

/**
 * The event guide home: a header with the event's quick links (which shrink into the toolbar as
 * the list scrolls) and, before the event starts, a countdown; below it the feed of guide cards
 * for the event's phase. Pull to refresh reloads the cards; so does a change of user.
 */
open class GuideFragment : Fragment() {

    /**
     * Sizes of the expanded quick links and how much they shrink while collapsing.
     */
    data class QuickLinksSpecs(
        val iconCollapseRange: Int,
        val textCollapseRange: Int,
        val iconExpandedDimension: Int,
        val textExpandedDimension: Float
    )

    /**
     * lateinit and set in onCreate, so onCreateView, the refresh listener and the receiver may
     * read it, but nothing earlier in the lifecycle.
     */
    lateinit var viewModel: GuideViewModel

    var appbarLastOffset: Int = 0
    var appBarLastScrolledDown: Boolean = false
    var appBarExpanded: Boolean = true

    /**
     * Held only between onCreateView and onDestroyView, so the fragment never keeps a destroyed
     * view.
     */
    private var binding: NaxGuideLayoutBinding? = null
    private var countdownViewModel: CountdownViewModel? = null
    private var quickLinksViewModel: QuickLinksViewModel? = null
    private var resizeListener: AppBarLayout.OnOffsetChangedListener? = null
    private var scrollObserver: CollapsingToolbarScrollObserver? = null
    private var swipeRefreshObserver: SwipeRefreshObserver? = null

    /**
     * Reloads the cards on either registered action; the intent's contents are ignored.
     */
    private val userReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            viewModel.loadCards()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // shared with the hosting activity, so the cards survive switching tabs
        val store = ActivityViewModelStoreProducer(this).invoke()
        val factory = ActivityViewModelFactoryProducer(this).invoke()
        viewModel = ViewModelProvider(store, factory)[GuideViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val guideBinding = NaxGuideLayoutBinding.inflate(inflater, container, false)
        binding = guideBinding
        guideBinding.setViewModel(viewModel)

        val adapter = GuideCardsAdapter()
        guideBinding.recyclerView.layoutManager = LinearLayoutManager(inflater.context)
        guideBinding.recyclerView.adapter = adapter
        val collapsingToolbar = guideBinding.root.findViewById<CollapsingToolbarLayout?>(R.id.collapsing_toolbar)
        // The observer gets the adapter's data changes together with the list and the collapsing
        // toolbar, which is null when the layout lacks R.id.collapsing_toolbar.
        scrollObserver = CollapsingToolbarScrollObserver(guideBinding.recyclerView, collapsingToolbar).also {
            adapter.registerAdapterDataObserver(it)
        }

        // One QuickLinksViewModel backs both the collapsed toolbar row and the expanded header
        // row, so both show the same links.
        val quickLinks = QuickLinksViewModel()
        quickLinksViewModel = quickLinks
        guideBinding.quickLinksCollapsed.setViewModel(quickLinks)

        // the expanded quick links and the countdown fill the header
        val expandedQuickLinks = QuickLinksLayoutBinding.inflate(inflater, guideBinding.appbarExpandedContent, false)
        expandedQuickLinks.setViewModel(quickLinks)
        expandedQuickLinks.setCompact(false)

        val event = Event.getSelectedEvent()
        // The countdown only appears for a selected event that has not started; it is added before
        // the quick links, so it becomes the header's first child.
        if (event != null && !event.hasStarted()) {
            val countdown = EventCountdownLayoutBinding.inflate(inflater, guideBinding.appbarExpandedContent, false)
            countdownViewModel = CountdownViewModel(event.startDatetime).also { countdown.setViewModel(it) }
            guideBinding.appbarExpandedContent.addView(countdown.root)
        }
        guideBinding.appbarExpandedContent.addView(expandedQuickLinks.root)

        val swipeRefresh = findSwipeRefresh(guideBinding.root)
        // A refresh gesture only calls loadCards; the observer added to viewModel.loading is
        // handed the layout. Without a SwipeRefreshLayout in the tree, neither is set up.
        swipeRefresh?.setOnRefreshListener { viewModel.loadCards() }
        swipeRefresh?.let {
            swipeRefreshObserver = SwipeRefreshObserver(viewModel.loading, it).also { observer ->
                viewModel.loading.addOnPropertyChangedCallback(observer)
            }
        }

        val appBar = guideBinding.root.findViewById<AppBarLayout?>(R.id.appbar)
        val items = listOf(expandedQuickLinks.quickLink1, expandedQuickLinks.quickLink2,
            expandedQuickLinks.quickLink3, expandedQuickLinks.quickLink4).map { it.quickLinkItem }
        // Margins are read from the first item's icon only; the cast yields null when there are no
        // items or the params carry no margins.
        val iconParams = items.firstOrNull()?.findViewById<View?>(R.id.quick_link_icon)?.layoutParams as? ViewGroup.MarginLayoutParams
        resizeListener = QuickLinksResizeListener(
            this,
            guideBinding.appbarExpandedContent,
            expandedQuickLinks.quickLinks,
            guideBinding.quickLinksToolbar,
            quickLinksSpecs(),
            iconParams,
            items
        ).also { appBar?.addOnOffsetChangedListener(it) }

        // Bound expressions follow the view's lifecycle, not the fragment's, which outlives the
        // view.
        guideBinding.setLifecycleOwner(viewLifecycleOwner)
        return guideBinding.root
    }

    private fun findSwipeRefresh(view: View): SwipeRefreshLayout? {
        // Depth-first search that returns the first SwipeRefreshLayout found, the root included.
        if (view is SwipeRefreshLayout) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findSwipeRefresh(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    private fun quickLinksSpecs(): QuickLinksSpecs {
        val metrics = resources.displayMetrics
        // Example at density 2 and font scale 1: icons of 96 px expanded and 48 px collapsed give
        // an icon range of 48; text of 24 px and 16 px gives a text range of 8, truncated toward
        // zero by toInt.
        val iconExpanded = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, metrics).toInt()
        val iconCollapsed = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, metrics).toInt()
        val textExpanded = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, metrics)
        val textCollapsed = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8f, metrics)
        return QuickLinksSpecs(
            iconCollapseRange = iconExpanded - iconCollapsed,
            textCollapseRange = (textExpanded - textCollapsed).toInt(),
            iconExpandedDimension = iconExpanded,
            textExpandedDimension = textExpanded
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Because the view model outlives the view, cards already loaded are reused when the view
        // is recreated, and only a null value triggers a load.
        if (viewModel.cards.get() == null) {
            viewModel.loadCards()
        }
    }

    override fun onStart() {
        super.onStart()
        countdownViewModel?.startTimer()
        // Both user actions refresh the cards, and the receiver only hears them while the fragment
        // is started.
        val filter = IntentFilter().apply {
            addAction("com.pelnenix.userUpdated")
            addAction("com.pelnenix.userChanged")
        }
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(userReceiver, filter)
    }

    override fun onStop() {
        super.onStop()
        countdownViewModel?.stopTimer()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(userReceiver)
    }

    override fun onDestroyView() {
        // viewModel.loading belongs to the activity-scoped model, so its callback is removed here
        // to keep the destroyed SwipeRefreshLayout unreachable. The app bar and adapter listeners
        // are detached while binding still holds the views.
        binding?.let { b ->
            resizeListener?.let { b.root.findViewById<AppBarLayout?>(R.id.appbar)?.removeOnOffsetChangedListener(it) }
            scrollObserver?.let { b.recyclerView.adapter?.unregisterAdapterDataObserver(it) }
        }
        swipeRefreshObserver?.let { viewModel.loading.removeOnPropertyChangedCallback(it) }
        swipeRefreshObserver = null
        resizeListener = null
        scrollObserver = null
        binding = null
        super.onDestroyView()
    }
}
