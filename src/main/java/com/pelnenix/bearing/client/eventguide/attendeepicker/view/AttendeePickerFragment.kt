/*
 * Lets the user search the attendee list and pick attendees, who are shown as removable or fixed
 * chips above the results. Typing two or more characters restarts a cursor loader against the
 * attendee content provider. Its query keeps only visible attendees whose names match, leaves out
 * already-picked identities and the signed-in user, and sorts by name. Loaded cursors go into the
 * adapter, and the empty-state text depends on whether a search is active and whether attendee
 * sync is still pending. The activity-scoped view model holds the selection and calls back through
 * the AttendeePickerView methods; it gets restoreData once in onCreate, onAttachView and
 * restoreViews in onCreateView, and onDetachView in onDestroyView.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.view

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.activityViewModels
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.eventguide.attendeepicker.adapter.AttendeesSearchRecyclerAdapter
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModelFactory
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync
import com.pelnenix.bearing.client.global.controller.RecyclerFragment
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.model.contentprovider.AttendeeContentProvider
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper
import com.pelnenix.bearing.databinding.AttendeeChipLayoutBinding
import com.pelnenix.bearing.databinding.AttendeePickerLayoutBinding
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterMap
import com.pelnenix.util.analytics.TrackedParameterType
import com.pelnenix.view.EmptyListViewHolder

open class AttendeePickerFragment : RecyclerFragment(), LoaderManager.LoaderCallbacks<Cursor>, AttendeePickerView {

    /**
     * Created in onCreateView with no cursor; it shows rows only after the first onLoadFinished
     * swaps one in.
     */
    private var adapter: AttendeesSearchRecyclerAdapter? = null
    private var emptyListViewHolder: EmptyListViewHolder? = null

    /**
     * The term of the last onPerformSearch call; empty means no active search, which
     * onLoadFinished uses to pick the empty-state text.
     */
    private var searchTerm = ""
    /**
     * setupResources assigns this, so a value passed earlier to setDefaultEmptyStateText is
     * replaced unless a subclass overrides setupResources.
     */
    private var defaultEmptyStateText: String? = null

    private var binding: AttendeePickerLayoutBinding? = null

    fun getBinding(): AttendeePickerLayoutBinding? = binding

    fun setDefaultEmptyStateText(defaultEmptyStateText: String?) {
        this.defaultEmptyStateText = defaultEmptyStateText
    }

    /**
     * Scoped to the activity, so the factory and its immutableAttendees are used only when the
     * activity has no such view model yet.
     */
    val viewModel: AttendeePickerViewModel by activityViewModels {
        AttendeePickerViewModelFactory(immutableAttendees)
    }

    /**
     * Read lazily from the "immutableAttendees" argument; a missing argument gives an empty array.
     */
    private val immutableAttendees: Array<Attendee> by lazy {
        val attendeeArray = arguments?.getParcelableArray("immutableAttendees")
        attendeeArray?.let {
            SyncObject.restoreObjectFromParcelableArray(it, Attendee::class.java).toTypedArray()
        } ?: emptyArray()
    }

    /**
     * Resolved from the root view on first access and then kept.
     */
    override val windowToken: IBinder? by lazy {
        view?.rootView?.windowToken
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Skipped on recreation, where the activity-scoped view model already holds its state.
        if (savedInstanceState == null) {
            viewModel.restoreData(arguments) // Is only for run once in oncreate
        }
    }

    override fun onStart() {
        super.onStart()
        val parameterMap = TrackedParameterMap()
        parameterMap.put(TrackedParameterType.VIEW_TITLE, activity?.title)
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST,
                null, arguments, parameterMap)
        view?.findViewById<EditText>(R.id.search_field)?.requestFocus()
    }

    /**
     * Handle all app-specific UI initialization here..
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If the superclass returns no view, none of this setup runs and binding stays null.
        return super.onCreateView(inflater, container, savedInstanceState)?.also {
            binding = DataBindingUtil.bind(it)

            adapter = AttendeesSearchRecyclerAdapter(null, viewModel)

            recyclerView.adapter = adapter

            val dividerDecoration = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
            recyclerView.addItemDecoration(dividerDecoration)

            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Reacts only when a drag starts, not to flings or settling.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        // Hide the keyboard when a recycler scroll action is initiated.
                        val token = activity?.currentFocus
                        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        token?.let { imm?.hideSoftInputFromWindow(it.windowToken, 0) }
                    }
                }
            })
            // Registers this fragment as the view that the view model calls back to add and remove
            // chips.
            viewModel.onAttachView(this)
            viewModel.restoreViews()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created here because it needs the view; earlier showEmptyStatePage calls do nothing
        // through the null-safe call.
        emptyListViewHolder = EmptyListViewHolder(view)
        setupResources()

        binding?.searchField?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Typing "J" searches with "" and shows the unfiltered list, while "Jo" searches
                // for "Jo".
                if (s != null && s.length >= 2) {
                    onPerformSearch(s.toString())
                } else {
                    // queries shorter than two characters clear the search
                    onPerformSearch("")
                }
            }
        })
    }

    open fun setupResources() {
        activity?.let { it.title = getString(R.string.schedule_add_invitees_title) }
        defaultEmptyStateText = getString(R.string.schedule_add_invitees_empty_set)
        showEmptyStatePage("emptyStateDefault")
        binding?.searchIcon?.visibility = View.VISIBLE
        binding?.searchText?.visibility = View.GONE
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initLoader reuses an existing loader and its results on recreation; the bundle is only
        // used when the loader is first created.
        startLoader(false, searchTerm)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view model outlives the view, so it is detached here to drop its reference to this
        // fragment.
        viewModel.onDetachView()
    }

    override fun getContentId(): Int {
        return R.layout.attendee_picker_layout
    }

    protected open fun getListUri(): Uri {
        return AttendeeContentProvider.getUri("attendees")
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {

        // Matches the term against first name, last name, or "first last" with empty parts turned
        // into a space; all three statements receive only the single selection argument built
        // below.
        val firstNameQueryData = ("(a.first_name"
                + " " + DatabaseQueryHelper.getSingleBoundedLikeStatement()
                + " OR a.last_name"
                + " " + DatabaseQueryHelper.getSingleBoundedLikeStatement()
                + " OR coalesce(nullif(a.first_name,'')"
                + ", ' ') || ' ' || coalesce(nullif(a.last_name, ''),' ') "
                + DatabaseQueryHelper.getSingleBoundedLikeStatement() + ")")

        // The visibility flag may be stored as '1', 't' or 'true', so all three count as visible.
        var query = ("(visible_on_attendee_list"
                + " = '1'"
                + " OR visible_on_attendee_list"
                + " = 't'"
                + " OR visible_on_attendee_list"
                + " = 'true') AND " + firstNameQueryData)

        val invitedAttendees = viewModel.getAttendeesIdent()
        val user = User.getInstance()
        val userIdent = user.ident
        userIdent?.let { invitedAttendees.add(it) }
        // Quotes each identity, so idents a1 and u9 give "'a1', 'u9'"; firstNameQueryData ends in
        // ")", so "AND" may follow it without a space.
        val invitedIdentCsv = invitedAttendees.joinToString(", ") { "'$it'" }
        query += "AND a.ident " +
                "NOT IN (" + invitedIdentCsv + ")"
        val searchTermArg = args?.getString("searchTerm", "")
        // A null or empty term is passed as it is; otherwise it is wrapped by getBoundedLikeValue.
        val queryTerms = if (!searchTermArg.isNullOrEmpty()) DatabaseQueryHelper.getBoundedLikeValue(searchTermArg) else searchTermArg
        // Sorts case-insensitively by first name, then last name, then suffix, with nulls treated
        // as empty strings.
        return CursorLoader(requireContext(), getListUri(), AttendeeContentProvider.getProjection(Attendee.COLUMNS), query, arrayOf(queryTerms),
                /* Ordering */
                "COALESCE(a.first_name,'') COLLATE NOCASE ASC, " + "COALESCE(a.last_name,'') COLLATE NOCASE ASC, " + "COALESCE(a.suffix,'') COLLATE NOCASE ASC")
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        adapter?.swapCursor(data)
        // A search for "zz" that returns zero rows shows the error state; an empty search with
        // zero rows still shows the default text.
        val emptyState = if (searchTerm.isNotEmpty() && adapter?.itemCount == 0) {
            "emptyStateError"
        } else {
            "emptyStateDefault"
        }
        showEmptyStatePage(emptyState)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        adapter?.swapCursor(null)
    }

    /**
     * Used by the text watcher and reloadList, and always restarts the loader with the new term.
     */
    fun onPerformSearch(searchTerm: String) {
        this.searchTerm = searchTerm
        adapter?.setSearchTerm(searchTerm)
        startLoader(true, searchTerm)
    }

    private fun startLoader(forceStart: Boolean, searchTerm: String) {
        val bundle = Bundle()
        bundle.putString("searchTerm", searchTerm)

        // restartLoader discards the current loader so that the new search term takes effect;
        // initLoader would keep the old arguments.
        if (forceStart) {
            LoaderManager.getInstance(this).restartLoader(R.id.cc_add_attendees_loader, bundle, this)
        } else {
            LoaderManager.getInstance(this).initLoader(R.id.cc_add_attendees_loader, bundle, this)
        }
    }

    /**
     * Read from the view model on each access, so it reflects the current selection.
     */
    val selectedAttendees: ArrayList<Attendee>
        get() = viewModel.selectedAttendees

    /**
     * Chips are inserted before the last child of the attendees field,
     * or at position 0 when it is empty
     */

    override fun addAttendeeToView(attendee: Attendee, isRemovable: Boolean) {
        val inflater = LayoutInflater.from(context)
        val attendeesField = binding?.attendeesField
        // With three children the chip goes in at index 2, so the third child stays last.
        val viewPosition = attendeesField?.childCount?.takeIf { it > 0 }?.let { childCount ->
            childCount - 1
        } ?: 0
        // Not attached on inflate so that addView below can place it at viewPosition.
        val rowBinding: AttendeeChipLayoutBinding = AttendeeChipLayoutBinding.inflate(inflater, attendeesField, false)
        rowBinding.attendee = attendee
        rowBinding.isRemovable = isRemovable
        rowBinding.viewModel = viewModel
        binding?.attendeesField?.addView(rowBinding.root, viewPosition)
    }

    override fun removeAttendeeFromView(view: View?) {
        binding?.attendeesField?.removeView(view)
        // Removing any chip turns typing back on after disableSearchView.
        enableSearchView()
    }

    override fun clearSearchView() {
        // setText("") fires the text watcher, which calls onPerformSearch("") and restarts the
        // loader.
        binding?.searchField?.setText("")
        showEmptyStatePage("emptyStateDefault")
    }

    override fun reloadList() {
        // Calls onPerformSearch directly, so a one-character field is searched as is, without the
        // two-character rule of the watcher.
        onPerformSearch(binding?.searchField?.text.toString())
    }

    override fun disableSearchView() {
        // TYPE_NULL stops the field from taking typed text until enableSearchView restores
        // TYPE_CLASS_TEXT.
        binding?.searchField?.inputType = InputType.TYPE_NULL
    }

    /**
     * Re-enable the search field
     */
    private fun enableSearchView() {
        binding?.searchField?.inputType = InputType.TYPE_CLASS_TEXT
    }

    /**
     * "emptyStateError" shows the syncing message only while attendees remain to sync; otherwise
     * it, null or any other key shows the no-results message.
     */
    fun showEmptyStatePage(message: String?) {
        when {
            "emptyStateDefault" == message -> {
                emptyListViewHolder?.setDescriptionText(defaultEmptyStateText)
            }
            "emptyStateError" == message && AttendeeSync.hasRemainingAttendeesToSync() -> {
                emptyListViewHolder?.setDescriptionText(getString(R.string.attendees_list_syncing_message))
            }
            else -> emptyListViewHolder?.setDescriptionText(getString(R.string.attendees_search_empty_set_msg))
        }
    }
}
