/*
 * Shows the current event's attendee list as a paged RecyclerView fed by AttendeeListViewModel.
 * For each loading result it shows either the list with a header or one empty-state page, chosen
 * from the message the result carries. Search runs through a toolbar SearchView. Submitting a
 * query stores it in `query` and in the search parcel, asks the view model to search, and clears
 * the adapter until the next result arrives. The query, search parcel, overlay visibility and game
 * state are kept in the saved-instance bundle so they survive recreation. The view-attendee-list
 * player action is registered through GuideActivity, after which the game state's flag is cleared.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListLoadingResult;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.eventguide.sync.AttendeeSyncService;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.game.GameState;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;
import com.pelnenix.view.util.WindowUtilKt;

public class AttendeeListFragment extends RecyclerFragment implements BaseToolbarActivity.ExpandSearchDelegate {

	/**
	 * Last submitted search term; null or empty means the unfiltered list. It seeds the view model
	 * factory and decides many of the empty-state and header branches below.
	 */
	protected String query;
	private String eventOid;
	private MenuItem searchMenuItem;
	/**
	 * Holds the ongoing text, the submitted text and the expanded flag of the search box. It is
	 * restored from saved state or created lazily by getSearchParcel, so read it through that
	 * method.
	 */
	private SearchParcel searchParcel;

	private SwipeRefreshLayout swipeRefreshLayout;
	private View listHeaderContainer;
	private View emptyStateView;
	/**
	 * Dims the list while the search box is being used; its visibility is saved under "dimmed".
	 */
	private View searchFocusOverlay;
	private GameState gameState;

	private AttendeeListViewModel viewModel;

	private AttendeeListAdapter adapter;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// The event oid comes from the selected event, or else from the opened event. If both are
		// empty the activity is finished and the method returns before a view model exists, which
		// is why later code checks viewModel for null.
		SyncObject object = Event.getSelectedEvent();

		if(object != null) {
			eventOid = object.getOid();
		} else {
			eventOid = new OpenedEvent().getOid();
		}

		if (TextUtils.isEmpty(eventOid)) {
			getActivity().finish();
			return;
		}

		// State is restored before the view model is built so the factory receives the restored
		// query rather than null.
		if(savedInstanceState != null) {
			searchParcel = savedInstanceState.getParcelable("search_parcel");
			query = savedInstanceState.getString("searchQuery");
			gameState = savedInstanceState.getParcelable("game_state");
		} else {
			gameState = new GameState();
		}

		// The provider is scoped to this fragment, so an existing view model is reused across
		// configuration changes and the factory arguments only matter the first time.
		viewModel = new ViewModelProvider(this, new AttendeeListViewModelFactory(eventOid, query)).get(AttendeeListViewModel.class);

		adapter = new AttendeeListAdapter();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Prevent taking screenshot in this window
		WindowUtilKt.preventScreenShots(getActivity().getWindow());

		View mainFragmentView = super.onCreateView(inflater, container, savedInstanceState);

		getRecyclerView().addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

		// set the semi-transparent overlay. This will show and hide based on focus on the SearchView
		searchFocusOverlay = mainFragmentView.findViewById(R.id.overlay);
		// Re-shows the dim overlay if it was visible when state was saved.
		if (savedInstanceState != null && savedInstanceState.getBoolean("dimmed", false)) {
			searchFocusOverlay.setVisibility(View.VISIBLE);
		}

		swipeRefreshLayout = mainFragmentView.findViewById(R.id.swipe_refresh_container);
		// Pull-to-refresh only enqueues a background attendee sync; the spinner is hidden at once
		// instead of waiting for the sync to finish.
		swipeRefreshLayout.setOnRefreshListener(() -> {
			AttendeeSyncService.enqueueWork(getActivity());
			swipeRefreshLayout.setRefreshing(false);
		});

		return mainFragmentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		emptyStateView = view.findViewById(android.R.id.empty);

		listHeaderContainer = view.findViewById(R.id.list_header_container);

		// attach the recycler view
		getRecyclerView().setAdapter(adapter);

		if (viewModel != null) {
			// Observers are bound to the view lifecycle, so they detach when the view is
			// destroyed. A change of the hidden flag rebuilds the menu only while the search box
			// is collapsed.
			viewModel.loadingResult.observe(getViewLifecycleOwner(), this::onAttendeeListLoadingResultChanged);
			viewModel.hiddenOnAttendeeList.observe(getViewLifecycleOwner(), hidden -> {
				if (searchMenuItem != null && !searchMenuItem.isActionViewExpanded()) {
					refreshOptionsMenu();
				}
			});
		}
	}

	@Override
	protected int getContentId() {
		return R.layout.attendee_list_layout;
	}

	@Override
	protected int getRecyclerViewId() {
		return R.id.attendee_list;
	}

	/**
	 * Callback triggered when loading result change
	 */
	protected void onAttendeeListLoadingResultChanged(@Nullable AttendeeListLoadingResult loadingResult) {
		// A null result leaves the list and the loading indicator as they are.
		if (loadingResult == null) { // No data is loaded
			return;
		}

		setLoading(false);

		PagedList<AttendeeListItem> pagedListData = loadingResult.getData();

		// The list is submitted even when null or empty, so rows from an earlier search are
		// cleared.
		adapter.submitList(pagedListData);

		if (pagedListData == null || pagedListData.size() == 0) {
			// set list not shown
			setListShown(false);

			showEmptyStatePage(loadingResult.getMessage());

			// trigger view attendee list game achievement when empty search results is shown for "attendee only" search term
			if(TextUtils.isEmpty(query) &&
					!"cannot load the list without a search term".equals(loadingResult.getMessage()) &&
					!"cannot load the list if not an authenticated user".equals(loadingResult.getMessage())) {
				triggerViewAttendeeListGameAchievement();
			}

		} else {
			// We have result, proceed with displaying the page
			setListShown(true);

			setupListHeader(loadingResult.getMessage());

			// trigger view attendee list game achievement
			triggerViewAttendeeListGameAchievement();
		}
	}

	/**
	 * set the visibility for the list, the list header and the empty view
	 */
	private void setListShown(boolean shown) {
		// Each view may be absent from the layout, so each one is checked before its visibility
		// changes.
		RecyclerView recyclerView = getRecyclerView();
		if (recyclerView != null) {
			getRecyclerView().setVisibility(shown ? View.VISIBLE : View.GONE);
		}

		if (listHeaderContainer != null) {
			listHeaderContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
		}

		if (emptyStateView != null) {
			emptyStateView.setVisibility(shown ? View.GONE : View.VISIBLE);
		}
	}

	private boolean isUserHiddenOnAttendeeList() {
		// Defaults to not hidden when there is no view model or the flag has not been loaded yet.
		if (viewModel != null && viewModel.hiddenOnAttendeeList.getValue() != null){
			return viewModel.hiddenOnAttendeeList.getValue();
		}
		return false;
	}

	/**
	 * This set up the header container
	 */
	private void setupListHeader(@Nullable String message) {
		if (getView() == null) {
			return;
		}

		View listHeaderView = getView().findViewById(R.id.list_header_container);
		String headerMessageText = null;

		// Only two messages produce header text; any other message leaves it null, which hides the
		// header's text line.
		if ("the attendee sync is still happening".equals(message)) {
			headerMessageText = getString(R.string.attendees_list_syncing_message);
		} else if ("search result exceed the search limit".equals(message)) {
			headerMessageText = getString(R.string.attendee_directory_exceed_limit_search_result);
		}

		// A new holder is built on each call; it shows the hidden prompt only for a hidden user
		// with no query.
		new AttendeeListHeaderViewHolder(listHeaderView).bind(eventOid, headerMessageText, isUserHiddenOnAttendeeList(), TextUtils.isEmpty(query));
	}

	private void showEmptyStatePage(@Nullable String message) {
		// The order of checks decides which page wins. Both gating messages are tested first, then
		// the hidden-user case, which outranks the sync message: a hidden user with no query
		// during sync sees the hidden prompt, not the syncing text.
		if ("cannot load the list without a search term".equals(message)) {   // search portal for guest user
			if (isUserHiddenOnAttendeeList() && TextUtils.isEmpty(query)) {
				showUserHiddenPromptEmptyState();
			} else {
				showSearchOnlyPromptEmptyState();
			}
		} else if ("cannot load the list if not an authenticated user".equals(message)) {   // login prompt for lite users
			showLoginRequiredPrompt();
		} else if (isUserHiddenOnAttendeeList() && TextUtils.isEmpty(query)) {    // hidden user prompt empty state
			showUserHiddenPromptEmptyState();
		} else if ("the attendee sync is still happening".equals(message)) {
			if (TextUtils.isEmpty(query)) {
				showEmptyStateMessage(getString(R.string.attendees_list_syncing_message));
			} else {
				showEmptyStateMessage(getString(R.string.attendees_list_still_loading));
			}
		} else {
			if(!TextUtils.isEmpty(query)) {
				showEmptySearchResultPage();
			} else {
				// empty result -- different handling based on the privacy feature and login setting
				if(!ApplicationSettings.isFeatureEnabled("attendee_directory_privacy_client")) {
					OpenedEvent openedEvent = new OpenedEvent();
					if(openedEvent.isLoginEnabled()) {
						showEmptyStateMessage(getString(R.string.attendees_empty_set));
					} else {
						showEmptyStateMessage(getString(R.string.attendees_list_no_attendees_cc_lite));
					}
				} else {
					showEmptyStateMessage(getString(R.string.attendees_list_syncing_message));
				}
			}
		}
	}

	private void showSearchOnlyPromptEmptyState() {
		if (emptyStateView == null) {
			return;
		}

		emptyStateView.setVisibility(View.VISIBLE);
		EmptyListViewHolder emptyPageHolder = new EmptyListViewHolder(emptyStateView);
		emptyPageHolder.setIconDrawableRes(R.drawable.icon_search_first);
		emptyPageHolder.setTitleText(getString(R.string.attendees_search_prompt_msg));
		emptyPageHolder.setDescriptionText(getString(R.string.attendees_search_prompt_hint));
		emptyPageHolder.setActionButtonText(getString(R.string.attendees_search_empty_set_button));
		// The button dims the list and opens the search box so the user can type right away.
		emptyPageHolder.setActionButtonOnClickListener(v -> {
			if (searchFocusOverlay != null) {
				searchFocusOverlay.setVisibility(View.VISIBLE);
			}
			// Expand search
			expandSearchView();
		});
	}

	private void showLoginRequiredPrompt() {
		if (emptyStateView == null) {
			return;
		}

		emptyStateView.setVisibility(View.VISIBLE);
		EmptyListViewHolder emptyPageHolder = new EmptyListViewHolder(emptyStateView);
		emptyPageHolder.setIconDrawableRes(R.drawable.ic_attendees_icon);
		emptyPageHolder.setTitleText(getString(R.string.attendees_list_login_prompt_header));
		emptyPageHolder.setDescriptionText(getString(R.string.attendees_list_login_prompt_message));
		emptyPageHolder.setActionButtonText(getString(R.string.attendees_join_dialog_affirmative_button));
		emptyPageHolder.setActionButtonOnClickListener(v -> {
			Context context = v.getContext();
			// Login is started only when the host is a GuideActivity; otherwise the tap does
			// nothing.
			if(context instanceof GuideActivity) {
				((GuideActivity) context).logIn();
			}
		});
	}

	private void showUserHiddenPromptEmptyState() {
		if (emptyStateView == null) {
			return;
		}

		emptyStateView.setVisibility(View.VISIBLE);
		EmptyListViewHolder emptyPageHolder = new EmptyListViewHolder(emptyStateView);
		emptyPageHolder.setIconDrawableRes(R.drawable.hidden_attendee_banner_icon);
		emptyPageHolder.setTitleText(getString(R.string.attendees_list_hidden_profile_banner_title));
		emptyPageHolder.setDescriptionText(getString(R.string.attendees_list_hidden_profile_banner_body));
		emptyPageHolder.setActionButtonText(getString(R.string.attendees_list_hidden_profile_banner_button));
		emptyPageHolder.setActionButtonOnClickListener(v -> {
			// Uses the fragment's progress bar to show the request while the user is made visible
			// for this event.
			new HiddenAttendeePromptViewModel().makeMeVisible(eventOid, v, getProgressBar());
		});
	}

	private void showEmptySearchResultPage() {
		if (emptyStateView == null) {
			return;
		}

		emptyStateView.setVisibility(View.VISIBLE);
		EmptyListViewHolder emptyPageHolder = new EmptyListViewHolder(emptyStateView);
		emptyPageHolder.setIconDrawableRes(R.drawable.icon_search_error);
		emptyPageHolder.setDescriptionText(getString(R.string.attendees_search_empty_set_msg));
		emptyPageHolder.setActionButtonText(getString(R.string.attendees_search_empty_set_button));
		emptyPageHolder.setActionButtonOnClickListener(v -> {
			if (searchFocusOverlay != null) {
				searchFocusOverlay.setVisibility(View.VISIBLE);
			}
			// Expand search
			expandSearchView();
		});
	}

	private void showEmptyStateMessage(String message) {
		if (emptyStateView == null) {
			return;
		}

		emptyStateView.setVisibility(View.VISIBLE);
		EmptyListViewHolder emptyPageHolder = new EmptyListViewHolder(emptyStateView);
		// Sets only the description text on the empty view.
		emptyPageHolder.setDescriptionText(message);
	}

	private void refreshOptionsMenu() {
		if (getActivity() == null) {
			return;
		}

		// Invalidating makes the activity call onPrepareOptionsMenu again, which recomputes item
		// visibility.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		if (getActivity() == null) {
			return;
		}

		inflater.inflate(R.menu.attendee_list_fragment, menu);

		searchMenuItem = menu.findItem(R.id.action_search);

		final SearchView searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setQueryHint(getString(R.string.attendees_search_placeholder));
		// Submitting runs the search and drops focus so the keyboard closes. Typing only records
		// the ongoing text in the parcel so it can be restored later.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				updateAttendeeListFromUserInput(query);
				searchView.clearFocus();
				return true; // return true, we've handled this
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				getSearchParcel().setOngoingSearch(newText);
				return false; // return false, we haven't handled this yet, so the default behavior should occur
			}
		});

		// the activity handles expand and collapse itself when it is a BaseToolbarActivity (it calls this fragment as ExpandSearchDelegate)
		if (!(getActivity() instanceof BaseToolbarActivity)) {
			searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					// our logic for expanding
					onExpandSearchView(item);
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// our logic for collapsing
					onCollapseSearchView();
					return true;
				}
			});
		}

		// Restores the text the user was typing, falling back to the last submitted search when
		// nothing is being typed.
		String userInput = getSearchParcel().getOngoingSearch().toString();
		String submittedInput = getSearchParcel().getSubmittedSearch().toString();
		if (TextUtils.isEmpty(userInput)) {
			userInput = submittedInput;
		}

		// expand if search expanded
		if (getSearchParcel().isSearchExpanded()) {
			expandSearchView();
		} else {
			collapseSearchView();
		}

		String finalUserInput = userInput;
		// Posted to the view's queue so the text is set after the current menu setup has run.
		searchView.post(() -> searchView.setQuery(finalUserInput, false));

		super.onCreateOptionsMenu(menu, inflater);
	}

	private void collapseSearchView() {
		if (searchMenuItem == null) {
			return;
		}

		searchMenuItem.collapseActionView();
	}

	@Override
	public void onCollapseSearchView() {
		// Collapsing clears the query, which reloads the unfiltered list, then rebuilds the menu.
		updateAttendeeListFromUserInput(null);
		getSearchParcel().setSearchExpanded(false);
		refreshOptionsMenu();
	}

	private void expandSearchView() {
		if (searchMenuItem == null) {
			return;
		}

		searchMenuItem.expandActionView();
	}

	@Override
	public void onExpandSearchView(MenuItem item) {
		// Marks the search as expanded, focuses the box and toggles the soft keyboard open.
		getSearchParcel().setSearchExpanded(true);
		View searchView = item.getActionView();
		searchView.requestFocus();
		InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		// Read fresh here to check whether login is enabled for the opened event.
		OpenedEvent event = new OpenedEvent();

		// hide or display the various action bar menu items
		MenuItem action_add = menu.findItem(R.id.action_add);
		MenuItem action_attendee_options = menu.findItem(R.id.action_attendee_options);
		// Re-fetched on each prepare so the field points at the item of the current menu.
		searchMenuItem = menu.findItem(R.id.action_search);

		// Visibility is only adjusted inside a BaseDrawerOrBottomNavActivity; other hosts keep the
		// inflated defaults.
		if (getActivity() != null && getActivity() instanceof BaseDrawerOrBottomNavActivity) {
			// A logged-out user under the privacy feature sees none of the three actions.
			// Otherwise add needs login enabled and permission to join, options needs list
			// membership and its flag, and search is always shown.
			if (!AuthenticationHelper.isAuthenticated() && ApplicationSettings.isFeatureEnabled("attendee_directory_privacy_client")) {
				// Logged out
				action_add.setVisible(false);
				action_attendee_options.setVisible(false);
				searchMenuItem.setVisible(false);
			} else {
				action_add.setVisible(event.isLoginEnabled() && NavigationAccessController.canUserJoinAttendeeList());
				action_attendee_options.setVisible(NavigationAccessController.isUserOnAttendeeList() && ApplicationSettings.isFeatureEnabled("attendee_list_flag"));
				searchMenuItem.setVisible(true);
			}
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// The add action starts login on a GuideActivity host and is reported as handled either
		// way.
		if (id == R.id.action_add) {

			Context context = getActivity();

			if(context instanceof GuideActivity) {
				((GuideActivity)context).logIn();
			}

			return true;
		}

		if (id == R.id.action_attendee_options) {
			// Call the attendee options dialog
			AttendeeOptionsDialog attendeeOptionsDialog = new AttendeeOptionsDialog();
			// The dialog receives the event oid as its only argument.
			Bundle arguments = new Bundle();
			arguments.putString("event_oid", eventOid);
			attendeeOptionsDialog.setArguments(arguments);
			attendeeOptionsDialog.show(getParentFragmentManager(), "attendee_options_dialog");

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The title is set before the page view is logged, because the metric reads the activity
		// title.
		getActivity().setTitle(getText(R.string.attendees_title));
		// Registered here and removed in onStop, so the activity delegates search expand and
		// collapse only while this fragment is started.
		if(getActivity() instanceof BaseToolbarActivity) {
			((BaseToolbarActivity) getActivity()).addExpandSearchDelegate(this);
		}

		logPageViewedMetric();
	}

	private void logPageViewedMetric() {
		TrackedParameterMap parameters = new TrackedParameterMap();
		parameters.put(TrackedParameterType.VIEW_TITLE, requireActivity().getTitle().toString());

		AnalyticsEngine.pageViewed(
				TrackedActionType.EVENT_PAGE_VIEWED,
				TrackedParameterType.VIEW_TYPE_LIST,
				"attendees",
				getArguments(),
				parameters);
	}

	@Override
	public void onStop() {
		super.onStop();
		if(getActivity() instanceof BaseToolbarActivity) {
			((BaseToolbarActivity) getActivity()).removeExpandSearchDelegate(this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("searchQuery", query);
		if (searchFocusOverlay != null) {
			outState.putBoolean("dimmed", searchFocusOverlay.getVisibility() == View.VISIBLE);
		}

		// update the expandSearchViewValue in case it gets out of sync.
		searchParcel = getSearchParcel();
		searchParcel.setSearchExpanded(((AViewController)requireActivity()).isSearchViewExpanded());
		outState.putParcelable("search_parcel", searchParcel);
		outState.putParcelable("game_state", gameState);
	}

	private SearchParcel getSearchParcel() {
		if (searchParcel == null) {
			searchParcel = new SearchParcel();
		}
		return searchParcel;
	}

	/**
	 * A null queryString clears the search and reloads the full list.
	 */
	private void updateAttendeeListFromUserInput(@Nullable String queryString) {
		// hide search focus overlay
		searchFocusOverlay.setVisibility(View.GONE);

		query = queryString;
		getSearchParcel().setSubmittedSearch(queryString);
		getSearchParcel().setOngoingSearch(queryString);

		// scroll to top
		getRecyclerView().scrollToPosition(0);

		// load attendee list data
		viewModel.performSearch(queryString);
		// Loading stays shown until the next non-null result arrives. The adapter is emptied so
		// stale rows are not shown meanwhile.
		setLoading(true);
		adapter.submitList(null);
	}

	/**
	 * Check if should trigger view attendee list game action and fire the view attendee list player action
	 */
	private void triggerViewAttendeeListGameAchievement() {
		// Runs only when the game state still allows it and the host is a GuideActivity. The flag
		// is then cleared and kept in saved state, so later results in this game state do not
		// register again.
		if(gameState.shouldRegisterPlayerAction() && getActivity() instanceof GuideActivity) {
			((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_ATTENDEE_LIST);
			gameState.setRegisterPlayerAction(false);
		}
	}
}
