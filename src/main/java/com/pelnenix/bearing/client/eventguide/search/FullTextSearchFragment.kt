/*
 * Shows full text search results in a list: a loader handler holds the query, and whenever a
 * non-empty query is set the loader is restarted and its cursor is swapped into the section
 * adapter. Tapping a row turns the cursor's navigation URL into an intent and starts it. The
 * toolbar SearchView's typed text and expanded flag live in a SearchParcel, which is saved and
 * restored with the handler through the instance-state bundle. Submitting restarts the loader, and
 * collapsing the search view sends a back press. The time from each load start to its result is
 * logged.
 */
package com.pelnenix.bearing.client.eventguide.search

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.loader.app.LoaderManager

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.controller.SectionCursorAdapter
import com.pelnenix.bearing.client.eventguide.list.loader.BaseLoaderHandler
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment
import com.pelnenix.bearing.client.global.controller.AViewController
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.widget.BaseToolbarActivity
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Fragment for showing full text search results.
 */
class FullTextSearchFragment : ABaseListViewFragment(), FTSCallback, BaseToolbarActivity.ExpandSearchDelegate, CoroutineScope by CoroutineScope(
        CoroutineName("Full Text Search") + Dispatchers.Main + SupervisorJob()
) {
    companion object {
        private val TAG: String = FullTextSearchFragment::class.java.simpleName
    }

    /**
     * Set when a load starts and reset to 0 after logging, so 0 means no timing is pending.
     */
    private var ftsStartTime: Long = 0
    lateinit var adapter: SectionCursorAdapter
    private var util: FullTextSearchLoaderHandler? = null
    private var searchParcel: SearchParcel? = null

    /**
     * onCreate builds a new handler only when util is null, so calling this before onCreate makes
     * this query the first one loaded.
     */
    fun setSearchQuery(query: CharSequence) {
        this.util = FullTextSearchLoaderHandler(this).apply { setQuery(query.toString()) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        adapter = FullTextSearchCursorAdapter(activity, null, R.layout.list_header_global_search, 1, this)

        listAdapter = adapter

        // Restored state wins over arguments, read back from the keys written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            util = savedInstanceState.getParcelable("full_text_search_utility")
            searchParcel = savedInstanceState.getParcelable("search_parcel")
        } else {
            if (util == null) {
                util = FullTextSearchLoaderHandler(this)

                // if we're given a search query, give it to the search utility
                arguments?.getString("query")?.takeIf { it.isNotEmpty() }?.let {
                    util?.setQuery(it)
                }
                // Applied after "query", so when both arguments are non-empty the "search" value
                // is the one loaded.
                arguments?.getString("search")?.takeIf { it.isNotEmpty() }?.let {
                    util?.setQuery(it)
                }
            }

            searchParcel = SearchParcel().apply {
                ongoingSearch = util?.query
                isSearchExpanded = true
                ongoingSearch = util?.query
            }
        }
        // Context and callback are set on every path, including a restored handler, before any
        // restart, so results reach onLoaderResult.
        util?.apply {
            setContext(activity)
            setCallback(this@FullTextSearchFragment)

            if (query.isNullOrEmpty().not()) {
                ftsStartTime = System.currentTimeMillis()

                // Inside apply, this is the handler, so the handler itself serves as the loader
                // callbacks.
                LoaderManager.getInstance(this@FullTextSearchFragment).restartLoader(R.id.cc_full_text_search_loader, null, this)
            }
        }
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(specifyContentViewId(), container, false)
    }

    override fun onStart() {
        super.onStart()

        // Registering lets the toolbar activity forward expand and collapse events to
        // onExpandSearchView and onCollapseSearchView.
        activity?.apply {
            if (this is BaseToolbarActivity) {
                addExpandSearchDelegate(this@FullTextSearchFragment)
            }
        }
    }

    private fun onSearch(search: String) {
        ftsStartTime = System.currentTimeMillis()

        util?.apply {
            setQuery(search)
            // Restarting discards any load in progress for this loader id and runs again with the
            // new query.
            LoaderManager.getInstance(this@FullTextSearchFragment).restartLoader(R.id.cc_full_text_search_loader, null, this)
        }
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val itemAtPosition = listView.getItemAtPosition(position)

        // grab the navigation url column
        val url = (itemAtPosition as? Cursor)?.let {
            // Items that are not cursors give a null url, and the click then does nothing.
            FullTextSearchLoaderHandler.navigationUrlForCursor(it)
        }

        // if there is a url, navigate there
        var navUrl: Intent? = null
        context?.let { context ->
            url?.let { navUrl = IntentBuilder().buildBaseActivityIntentFromNxUrl(context, it) }
        }
        navUrl?.let {
            startActivity(it)
        }
    }

    /**
     * An empty cursor shows the empty text, and the swap below still installs that empty cursor;
     * any null or non-Cursor result installs null.
     */
    override fun onLoaderResult(result: Any?) {
        (result as? Cursor)?.let {
            if (it.count == 0) {
                adapter.swapCursor(null)
                showNoInformationText(true)
            }
        }

        adapter.swapCursor(result as? Cursor)

        // Example: a start at 1000 ms and a result at 1250 ms log a duration of 250, then the
        // reset to 0 keeps a later result without a new start from being logged.
        if (ftsStartTime != 0L) {
            val ftsDuration = System.currentTimeMillis() - ftsStartTime
            CCLogger.verbose(TAG, "onLoaderResult", "full text search duration = $ftsDuration")
            ftsStartTime = 0
        }
    }

    override fun onLoaderReset() {
        adapter.swapCursor(null)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.full_text_search_fragment, menu)
        val searchItem = menu.findItem(R.id.action_search)
        val sv: SearchView? = searchItem?.actionView as? SearchView

        // Save off the actual variables so we don't have to constantly dereference.
        val savedSearch = searchParcel?.ongoingSearch?.toString()
        val searchExpanded = (searchParcel?.isSearchExpanded == true)

        // Do actual setup.
        showNoInformationText(false)

        // Runs in the fragment's own scope: the saved text is restored with submit set to false,
        // so no load is started, and focus is cleared only when there is saved text. The item is
        // collapsed when the saved state says collapsed but the activity reports the view as
        // expanded.
        launch {
            sv?.setQuery(savedSearch, false)
            if (!TextUtils.isEmpty(savedSearch)) {
                sv?.clearFocus()
            }

            if (!searchExpanded && ((activity as? AViewController)?.isSearchViewExpanded() == true)) {
                searchItem?.collapseActionView()
            }
        }

        // If search is expanded, expand the action view and focus the search bar.
        if (searchParcel?.isSearchExpanded == true) {
            searchItem?.expandActionView()
            // Opening the field from its icon state makes it ready for input right away.
            sv?.isIconified = false
        }
        sv?.apply {
            queryHint = getString(R.string.universal_search)

            setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                override fun onQueryTextSubmit(query: String): Boolean {
                    // Only a submit starts a load; returning true marks the submit as handled.
                    onSearch(query)
                    sv.clearFocus()
                    return true
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    // Typing only records the text for the parcel and does not query.
                    searchParcel?.ongoingSearch = newText
                    return true
                }
            })
        }

        if (activity !is BaseToolbarActivity && searchItem != null) {
            // Without a BaseToolbarActivity nothing forwards the expand and
            // collapse events, so set up the listener here.
            searchItem.apply {
                setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        onCollapseSearchView()
                        return true
                    }

                    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                        onExpandSearchView(item)
                        return true
                    }
                })
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // need to save the state of the search utility
        outState.putParcelable("full_text_search_utility", util)
        // A fresh parcel also becomes the live searchParcel, and it carries only the expanded
        // flag. The cast requires the activity to be an AViewController.
        outState.putParcelable("search_parcel", SearchParcel().also { searchParcel = it }.apply {
            isSearchExpanded = (activity as AViewController).isSearchViewExpanded()
        })
    }

    override fun onExpandSearchView(item: MenuItem) {
        searchParcel?.isSearchExpanded = true
    }

    override fun onCollapseSearchView() {
        searchParcel?.isSearchExpanded = false

        // Pop back to the previous screen if we collapsed
        // the search view.
        if (activity?.isFinishing != true) {
            activity?.onBackPressed()
        }
    }

    /**
     * With no view, before onCreateView or after it is destroyed, this does nothing.
     */
    fun showNoInformationText(show: Boolean) {
        val emptyText = view?.findViewById<TextView>(android.R.id.empty)
        emptyText?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Data comes from the loader started in onCreate and onSearch, so intent extras are not read
     * here.
     */
    override fun setupDataSource(intentExtras: Bundle) {
    }

    override fun specifyContentViewId() = R.layout.view_list
}
