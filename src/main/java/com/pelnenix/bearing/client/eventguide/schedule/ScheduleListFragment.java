/*
 * Schedule list that adds a search box, a filter button and a filter banner to the multi-day list
 * it inherits. Search state (expanded flag, text being typed, submitted query) lives in a
 * SearchParcel that is created on first use, written out in onSaveInstanceState and read back in
 * onCreate. Submitting a search, collapsing the search view or clearing the banner reloads the
 * list through loadList, which passes the current filter and submitted query to the parent and
 * then rebuilds the banner. The filter button starts ScheduleFilterActivity with request code 99,
 * and a successful result replaces scheduleFilter from the returned query string. Banner text is
 * built on a thread-pool AsyncTask and shown on the main thread only when it is non-empty.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.AllSessionsScheduleDateSpinnerViewModel;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleDateSpinnerViewModel;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Schedule list fragment handle filter and search.
 */
@Instrumented
public class ScheduleListFragment extends MultiDaysScheduleListFragment implements BaseToolbarActivity.ExpandSearchDelegate {

	/**
	 * Stays null until getSearchParcel creates it or onCreate restores it, so other code reads it
	 * through getSearchParcel.
	 */
	private SearchParcel searchParcel;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the fragment's onCreateOptionsMenu is not called and neither the search
		// view nor the filter button appears.
		setHasOptionsMenu(true);

		if (savedInstanceState != null) {
			// A null parcel saved by onSaveInstanceState comes back as null here, and
			// getSearchParcel then creates a fresh one.
			searchParcel = savedInstanceState.getParcelable("search_parcel");
		}
	}

	@Override
	protected Class<? extends ScheduleDateSpinnerViewModel> getDateSpinnerViewModelClass() {
		return AllSessionsScheduleDateSpinnerViewModel.class;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		updateFilterBanner();
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Expand and collapse callbacks arrive through this registration, so outside a
		// BaseToolbarActivity the search flags are not updated by them.
		if (getActivity() instanceof BaseToolbarActivity) {
			((BaseToolbarActivity)getActivity()).addExpandSearchDelegate(this);
		}

		registerBroadcastReceiver();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 99 is the request code the filter button passes to startActivityForResult.
		if (resultCode == Activity.RESULT_OK && requestCode == 99) {
			// Apply filtering parameters
			scheduleFilter = new ScheduleFilter(data.getStringExtra("filterQueryString"));
			logEventPageViewedMetrics();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The parcel may still be null here if search was never touched; onCreate handles that on
		// restore.
		outState.putParcelable("search_parcel", searchParcel);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
		//Set up search
		inflater.inflate(R.menu.schedule_list_fragment, menu);
		final MenuItem search = menu.findItem(R.id.action_search);
		// Text still being typed wins over the submitted query: typing "ke" after submitting
		// "keynote" restores "ke", while an empty draft restores "keynote".
		String oldQuery = getSearchParcel().getOngoingSearch().toString();
		if(TextUtils.isEmpty(oldQuery)) {
			oldQuery = getSearchParcel().getSubmittedSearch().toString();
		}

		// With no action view, the search setup is skipped but the filter button below is still
		// configured.
		SearchView searchView = (SearchView)MenuItemCompat.getActionView(search);
		if(searchView != null) {
			// Hide the bottom nav bar while the search view has focus for NAX events.
			if (Event.isNAXEventSelected()) {
				// The bottom navigation is hidden while the search field has focus and shown again
				// once focus leaves.
				searchView.setOnQueryTextFocusChangeListener((view, hasFocus) -> {
					if (getActivity() instanceof BaseDrawerOrBottomNavActivity) {
						((BaseDrawerOrBottomNavActivity) getActivity()).showBottomNavigationView(!hasFocus);
					}
				});
			}

			// Menus are rebuilt after rotation or invalidation, so the expanded state and text are
			// restored from the parcel. Passing false to setQuery fills the box without submitting
			// it again.
			if (getSearchParcel().isSearchExpanded()) {
				search.expandActionView();
				searchView.setIconified(false);
				searchView.setQuery(oldQuery, false);
				//When the search view is expanded we don't want it to start with focus (it will pop up the keyboard)
				searchView.clearFocus();
			} else {
				//Re-collapse the view
				search.collapseActionView();
			}
			searchView.setQueryHint(getString(R.string.universal_search));
			// Typing only records the draft text; only a submit stores the query, scrolls to the
			// top and reloads the list with it.
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					// Submit the searched query string
					getSearchParcel().setSubmittedSearch(query);
					getRecyclerView().scrollToPosition(0);
					loadList();
					searchView.clearFocus(); //we clear focus on query submit so that the keyboard will disappear;
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Update the currently searched query string
					getSearchParcel().setOngoingSearch(newText);
					return true;
				}
			});
		}

		// Set up button view as action view
		MenuItem filter = menu.findItem(R.id.action_filter);
		int textColor = getResources().getColor(R.color.nav_bar_text);
		// The filter button passes the current filter's query string, or null when no filter is
		// set, so the filter screen opens with the present selection.
		TextView filterButton = ActionBarMenuItemStyler.getStyledTextActionView(getActivity(), textColor, android.R.color.holo_blue_light, android.R.color.transparent, view -> {
			// Open ScheduleFilterActivity
			Intent intent = new Intent(getActivity(), ScheduleFilterActivity.class);
			intent.putExtra("filterQueryString", scheduleFilter != null ? scheduleFilter.getFilterQueryString() : null);
			startActivityForResult(intent, 99);
		});
		filterButton.setText(R.string.schedule_schedule_filter_button);
		filter.setActionView(filterButton);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@NonNull
	SearchParcel getSearchParcel() {
		// Creating on demand is what lets this method keep its @NonNull promise to every caller.
		if (searchParcel == null) {
			searchParcel = new SearchParcel();
		}
		return searchParcel;
	}

	@Override
	protected Uri getSpinnerContentUri(@NonNull Event event) {
		// The date spinner is filled from the event's "schedule_dates" list URI.
		return EventContentProvider.buildListUri(event, "schedule_dates").build();
	}

	@Override
	protected Uri getSpinnerObservedContentChangeUri(@NonNull Event event) {
		return null;
	}

	@Override
	protected int getListEmptyViewMode() {
		// A non-empty submitted search selects empty-view mode 2; otherwise the parent's mode is
		// kept.
		if (!TextUtils.isEmpty(getSearchParcel().getSubmittedSearch().toString())) {
			return 2;
		} else {
			return super.getListEmptyViewMode();
		}
	}

	//============================================== Filter Bar ============================================================================

	/**
	 * Updates filter banner based on current querying filter
	 */
	protected void updateFilterBanner() {
		// The view is absent before onCreateView returns and after it is destroyed, so the banner
		// cannot be reached then.
		if (getView() == null) {
			return;
		}

		View filterBannerContainer = getView().findViewById(R.id.filter_banner_container);
		// Hiding first means a missing filter or empty banner text leaves the banner hidden; only
		// onPostExecute shows it again.
		filterBannerContainer.setVisibility(View.GONE);

		if (listViewModel == null || listViewModel.getScheduleFilter() == null) {
			return;
		}

		GetFilterBannerText filterBannerText = new GetFilterBannerText();
		// Each call starts a new task on the shared thread pool through the New Relic
		// instrumentation wrapper, and the text reaches the view in onPostExecute.
		AsyncTaskInstrumentation.executeOnExecutor(filterBannerText, AsyncTask.THREAD_POOL_EXECUTOR, listViewModel.getScheduleFilter());
	}

	/**
	 * Handles asynchronously fetching pieces of text to display in the filter banner.  The resulting text corresponds to the
	 * parts of the currently selected schedule filter.
	 */
	private class GetFilterBannerText extends AsyncTask<ScheduleFilter, Void, String> {

		@Override
		protected String doInBackground(ScheduleFilter... scheduleFilters) {

			StringBuilder toReturn = new StringBuilder();
			// Only the first argument is read; updateFilterBanner always passes exactly one
			// filter.
			ScheduleFilter scheduleFilter = scheduleFilters[0];
			String filterGroupDivider = ", ";
			String rowDivider = " ";

			if (scheduleFilter != null) {

				// The banner lists the names of the filtered tracks, tags and speakers (and the
				// bookmarked marker), joined with ", ".
				toReturn.append(scheduleFilter.getFilterNames().getFilterBannerText());

				return toReturn.toString().trim(); //trim leading & trailing spaces
			}

			// A null result is treated the same as empty text by onPostExecute, so the banner
			// stays hidden.
			return null;
		}

		@Override
		protected void onPostExecute(final String filterText) {

			if (TextUtils.isEmpty(filterText)) {
				return;
			}

			// setFilterBannerText checks the view again because the fragment may have lost its
			// view while the task ran.
			setFilterBannerText(filterText);
		}
	}

	/**
	 * Sets text the filter banner should display and shows the banner.  This is meant to be called from GetFilterBannerText
	 * once text to display has been assembled.
	 *
	 * @param textToDisplay - The text to go inside the filter banner.
	 */
	@SuppressLint("CutPasteId")
	final void setFilterBannerText(@NonNull String textToDisplay) {
		if (getView() == null) {
			return;
		}

		View filterBannerContainer = getView().findViewById(R.id.filter_banner_container);
		filterBannerContainer.setVisibility(View.VISIBLE);

		TextView filterBannerTextView = filterBannerContainer.findViewById(R.id.filter_banner_text);

		// The filter names are inserted into the schedule_filter_banner format string before
		// display.
		textToDisplay = getString(R.string.schedule_filter_banner, textToDisplay);

		filterBannerTextView.setText(textToDisplay);
		// Clearing hides the banner at once. When scheduleFilter is set it is emptied and the list
		// reloaded, and that reload rebuilds the banner; when it is null, only the banner is
		// hidden.
		filterBannerContainer.findViewById(R.id.filter_banner_clear_button).setOnClickListener(v -> {
			if (getView() == null) {
				return;
			}

			View filterBannerContainerInner = getView().findViewById(R.id.filter_banner_container);
			filterBannerContainerInner.setVisibility(View.GONE);

			// Clear filter and then load list
			if(scheduleFilter != null) {
				scheduleFilter.clearAllFilter();
				loadList();
			}
		});
	}

	//============================================== SearchDelegate Methods ============================================================================

	@Override
	public void onExpandSearchView(MenuItem menuItem) {
		// Recording the flag lets onCreateOptionsMenu re-expand the search view when the menu is
		// rebuilt.
		getSearchParcel().setSearchExpanded(true);
	}

	@Override
	public void onCollapseSearchView() {
		// Both query strings are dropped along with the flag, so the reload returns the list
		// without any search.
		getSearchParcel().setOngoingSearch(null);
		getSearchParcel().setSubmittedSearch(null);
		getSearchParcel().setSearchExpanded(false);
		loadList();
	}

	private void loadList() {
		// Reloads the view model's selected date with force set to true.
		loadList(listViewModel.getSelectedDate(), true);
	}

	@Override
	protected void loadList(String selectedDate, boolean force) {
		// Adds the current filter and submitted query to the parent's two-argument reload.
		loadList(selectedDate, scheduleFilter, getSearchParcel().getSubmittedSearch().toString(), force);
	}

	@Override
	protected boolean loadList(String selectedDate, ScheduleFilter filter, String searchString, boolean force) {
		// The banner is refreshed after every reload so it matches the filter just applied; the
		// parent's result is passed back unchanged.
		boolean result = super.loadList(selectedDate, filter, searchString, force);
		updateFilterBanner();
		return result;
	}
}
