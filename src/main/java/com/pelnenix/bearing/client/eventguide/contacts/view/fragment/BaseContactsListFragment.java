/*
 * Provides the shared contacts-list screen logic: the toolbar search box, the search state kept in
 * a SearchParcel, the saved empty-list state, and a reload whenever a "userUpdated" local
 * broadcast arrives. A submitted query flows through onSearch, which stores the term, hands it to
 * the subclass with setQuery and then calls reloadList. Subclasses supply updateEmptyView,
 * reloadList and setQuery. Search state is split across lifecycle steps: the parcel comes back in
 * onCreate so the options menu can see it, and the term comes back in onViewCreated after the
 * subclass has built its view. onStart registers the search delegate and the receiver, and onStop
 * removes both.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;
import com.pelnenix.view.util.WindowUtilKt;

/**
 * Base class for a contacts list fragment
 */
public abstract class BaseContactsListFragment extends RecyclerFragment implements BaseToolbarActivity.ExpandSearchDelegate {

    /**
     * Assigned in onViewCreated and null before that, which is why subclasses check it before they
     * touch the empty view.
     */
    @Nullable protected EmptyListViewHolder emptyListViewHolder;
    /**
     * Non-null only while registered, so it also serves as the "is registered" flag for the
     * register and unregister pair.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Last submitted filter, or null after the search view collapses; it is saved and restored
     * across recreation.
     */
    private String searchTerm;
    /**
     * Created lazily; read it through getSearchParcel so it is never null.
     */
    private SearchParcel searchParcel;


    /**
     * Rebuilt on every call, so loaders always query the event that is selected at that moment.
     */
    protected Uri getListUri() {
        return EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "contacts").build();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored this early so that onCreateOptionsMenu can re-expand the search box with the
        // saved text.
        if (savedInstanceState != null) {
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        }
        // Tell FragmentManager we want to implement onCreateOptionsMenu
        setHasOptionsMenu(true);
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        // The holder does not exist until the view has been created, so there may be no
        // empty-state item to save yet.
        if (emptyListViewHolder != null) {
            savedInstanceState.putParcelable("emptyStateParcelable", emptyListViewHolder.getEmptyListItem());
        }
        savedInstanceState.putString("searchTerm", searchTerm);
        // Requires the host activity to be an AViewController; the expanded flag is refreshed from
        // the live SearchView before saving.
        searchParcel = getSearchParcel();
        searchParcel.setSearchExpanded(((AViewController) getActivity()).isSearchViewExpanded());
        savedInstanceState.putParcelable("search_parcel", searchParcel);
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WindowUtilKt.preventScreenShots(getActivity().getWindow());
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Add a divider between list items
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        getRecyclerView().addItemDecoration(dividerItemDecoration);
        return v;
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Create EmptyListViewHolder if there wasn't one created already
        EmptyListViewHolder.EmptyListItem savedEmptyListItem = null;
        // Re-applies the saved term through the subclass's setQuery, so the first load after
        // recreation is already filtered.
        if (savedInstanceState != null) {
            savedEmptyListItem = savedInstanceState.getParcelable("emptyStateParcelable");
            searchTerm = savedInstanceState.getString("searchTerm");
            setQuery(searchTerm);
        }
        // A saved empty item is reused as it is; only a fresh holder needs updateEmptyView to fill
        // it in.
        if (savedEmptyListItem != null) {
            emptyListViewHolder = new EmptyListViewHolder(view, savedEmptyListItem);
        } else {
            emptyListViewHolder = new EmptyListViewHolder(view);
            updateEmptyView();
        }
    }


    @Override public void onStart() {
        super.onStart();
        // Only a BaseToolbarActivity host delivers onExpandSearchView and onCollapseSearchView.
        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).addExpandSearchDelegate(this);
        }
        registerBroadcastReceiver();
    }


    @Override public void onStop() {
        super.onStop();
        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).removeExpandSearchDelegate(this);
        }
        unregisterBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {
        // The guard stops a second registration when onStart runs without an onStop in between.
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any user-updated broadcast triggers a full reload through the subclass.
                    reloadList();
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.pelnenix.userUpdated");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    private void unregisterBroadcastReceiver() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(broadcastReceiver);
            // Cleared so the next onStart registers a new receiver.
            broadcastReceiver = null;
        }
    }


    //Search options
    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        // In-progress text wins over the submitted query: for example, ongoing "" with submitted
        // "smith" shows "smith".
        String searchText = getSearchParcel().getOngoingSearch().toString();
        if (TextUtils.isEmpty(searchText)) {
            searchText = getSearchParcel().getSubmittedSearch().toString();
        }

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // Restores the expanded box and its text; clearFocus leaves the search view unfocused
        // after the restore.
        if (getSearchParcel().isSearchExpanded()) {
            searchMenuItem.expandActionView();
            searchView.setIconified(false);
            // Passing false fills in the text without firing onQueryTextSubmit, so restoring does
            // not reload the list.
            searchView.setQuery(searchText, false);
            searchView.clearFocus();
        } else {
            searchMenuItem.collapseActionView();
        }

        // getString needs an attached fragment, so the hint is only set when the fragment is
        // added.
        if (isAdded()) {
            searchView.setQueryHint(getString(R.string.contacts_pending_contacts_search_placeholder_text));
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // Records the submitted query first, so a state save during the reload still has
                // it.
                getSearchParcel().setSubmittedSearch(query);
                onSearch(query);
                searchView.clearFocus();
                return true;
            }
            public boolean onQueryTextChange(String newText) {
                // Typing only records text; the list is filtered only on submit.
                getSearchParcel().setOngoingSearch(newText);
                return true;
            }
        });
        // Call up chain
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Collapsing clears the filter and reloads the full list; the submitted search stays in the
     * parcel.
     */
    @Override public void onCollapseSearchView() {
        onSearch(null);
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSearchExpanded(false);
        updateEmptyView();
    }

    /**
     * Expanding only switches the empty view to the search-result message; the list is not
     * reloaded.
     */
    @Override public void onExpandSearchView(MenuItem searchView) {
        getSearchParcel().setSearchExpanded(true);
        updateEmptyView();
    }


    /**
     * Hides every element first, so only the "no results" description is shown.
     */
    public void setupSearchEmptyList() {
        if (emptyListViewHolder != null) {
            emptyListViewHolder.hideAllElements();
            emptyListViewHolder.setDescriptionText(getString(R.string.contacts_my_contacts_search_empty_result_message));
        }
    }

    @NonNull SearchParcel getSearchParcel() {
        if (searchParcel == null) {
            searchParcel = new SearchParcel();
        }
        return searchParcel;
    }

    /**
     * Order matters: the subclass must hold the new query before reloadList restarts its loader.
     */
    private void onSearch(String filter) {
        this.searchTerm = filter;
        setQuery(filter);
        reloadList();
    }

    /**
     * Logs a list page view with the given title, along with this fragment's arguments.
     */
    void logContactsMetrics(String viewTitle) {
        // Analytics tracking
        TrackedParameterMap trackedParameterMap = new TrackedParameterMap();
        trackedParameterMap.put(TrackedParameterType.VIEW_TITLE, viewTitle);
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), trackedParameterMap);
    }

    @Override protected int getContentId() {
        return R.layout.my_contacts_layout;
    }

    /**
     * Subclasses choose the empty-state contents, and the base calls this after search expands or
     * collapses and when the view is first built.
     */
    protected abstract void updateEmptyView();
    protected abstract void reloadList();
    protected abstract void setQuery(String query);
}
