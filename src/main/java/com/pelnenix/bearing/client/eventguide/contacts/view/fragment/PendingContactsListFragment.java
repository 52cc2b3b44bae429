/*
 * Lists incoming contact shares that are waiting to be accepted or ignored, using one loader with
 * this fragment as its callbacks. The view model is always created in onCreateView, so no null
 * checks are needed, unlike the my-contacts screen. While started, the fragment registers the
 * shared ContactShareSyncHelper receiver for accept and ignore completion and error broadcasts,
 * and on phones it swaps the drawer button for an up button. Search goes through the base class:
 * setQuery passes the term to the view model and reloadList restarts the loader.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.fragment;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.contactsharing.ContactShareSyncHelper;
import com.pelnenix.bearing.client.eventguide.contacts.view.adapter.PendingContactsRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactsViewModel;
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity;

public class PendingContactsListFragment extends BaseContactsListFragment implements LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * Fetched from the singleton on every start; the same instance is unregistered in onStop.
     */
    private BroadcastReceiver contactShareReceiver;
    private PendingContactsViewModel viewModel;

    @Override public void onStart() {
        super.onStart();
        // Get the ContactShareSync receiver from singleton
        contactShareReceiver = ContactShareSyncHelper.getInstance().getBroadcastReceiver();
        // Set title
        getActivity().setTitle(getString(R.string.contacts_pending_contacts_title));

        // The up button is shown on phones only; onStop restores the drawer button under the same
        // condition.
        if (getActivity() instanceof BaseDrawerOrBottomNavActivity && !ApplicationDelegate.isTablet()) {
            ((BaseDrawerOrBottomNavActivity) getActivity()).showUpButton();
        }
        logContactsMetrics(getString(R.string.contacts_pending_contacts_title));

        // Register a broadcast receiver so we can listen to Contact Share sync events
        IntentFilter contactShareIntentFilter = new IntentFilter();
        contactShareIntentFilter.addAction("com.pelnenix.contact.accept.complete");
        contactShareIntentFilter.addAction("com.pelnenix.contact.accept.error");
        contactShareIntentFilter.addAction("com.pelnenix.contact.ignore.complete");
        contactShareIntentFilter.addAction("com.pelnenix.contact.ignore.error");
        // LocalBroadcastManager keys its instance on the application context, so this is the same
        // manager the base class uses.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contactShareReceiver, contactShareIntentFilter);
    }

    @Override public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so the receiver is only registered while the
        // fragment is started.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactShareReceiver);

        if (getActivity() instanceof BaseDrawerOrBottomNavActivity && !ApplicationDelegate.isTablet()) {
            ((BaseDrawerOrBottomNavActivity) getActivity()).showDrawerButton();
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        //Adapter
        PendingContactsRecyclerAdapter adapter = new PendingContactsRecyclerAdapter();
        // Built before super.onViewCreated, whose restored-search call to setQuery depends on this
        // view model.
        viewModel = new PendingContactsViewModel(adapter);
        getRecyclerView().setAdapter(adapter);
        return v;
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts a new load or reconnects to the existing one; reloadList forces a new query.
        getLoaderManager().initLoader(R.id.cc_pending_contacts_list_loader, null, this);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pending_contact_list_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Hide the empty list elements while new data loads
        if (emptyListViewHolder != null) {
            emptyListViewHolder.hideAllElements();
        }
        setLoading(true);
        // Selection parameters are prepared before the selection and its arguments are read.
        viewModel.initializeSelectionParams();
        return new CursorLoader(getContext(),
                getListUri(),
                null,
                viewModel.getLoaderSelection(),
                viewModel.getLoaderSelectionArgs(),
                viewModel.getSortOrder()
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        setLoading(false);
        viewModel.swapCursor(data);
        // Unlike the my-contacts screen, the menu is not invalidated here because this menu has no
        // export item that depends on data.
        updateEmptyView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursor before the loader closes it.
        viewModel.swapCursor(null);
    }

    @Override protected void updateEmptyView() {
        if (emptyListViewHolder == null) return;

        // Search mode shows the shared no-results message; otherwise the static pending-contacts
        // empty state is shown.
        if (getSearchParcel().isSearchExpanded()) {
            setupSearchEmptyList();
        } else {
            emptyListViewHolder.setIconDrawableRes(R.drawable.icon_contacts);
            emptyListViewHolder.setTitleText(getString(R.string.contacts_pending_contacts_empty_set_header));
            emptyListViewHolder.setDescriptionText(getString(R.string.contacts_pending_contacts_empty_set_body));
            emptyListViewHolder.actionButton.setVisibility(View.GONE);
        }
    }

    @Override public void reloadList() {
        // Restarting with this fragment as callbacks runs onCreateLoader again with the current
        // query.
        getLoaderManager().restartLoader(R.id.cc_pending_contacts_list_loader, null, this);
    }

    @Override
    protected void setQuery(String query) {
        // No null check: viewModel is set in onCreateView, which runs before the base calls this.
        viewModel.setQuery(query);
    }
}
