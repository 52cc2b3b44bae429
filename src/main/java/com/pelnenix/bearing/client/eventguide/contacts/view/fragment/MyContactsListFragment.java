/*
 * Shows the signed-in user's contacts for the active event, with a pending-contacts header,
 * search, an empty state that depends on sign-in, and an export action. initAdapter creates the
 * adapter and view model only when an event is active; otherwise viewModel stays null and the
 * loaders, reloads, queries and export button are all skipped. Two loaders run against the same
 * list URI: one feeds the pending-count header and one feeds the main list. After the main list
 * loads, the fragment swaps the cursor, rebuilds the empty view and invalidates the menu, so
 * export shows only when there are accepted contacts. Export runs menu item, then account dialog,
 * then onSelectAccount, then a fragment replace.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.fragment;

import android.accounts.Account;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.contacts.export.AccountSelectionDialog;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactListExportFragment;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactsAPIHandler;
import com.pelnenix.bearing.client.eventguide.contacts.view.adapter.MyContactsListRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.MyContactsViewModel;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.util.CCLogger;

public class MyContactsListFragment extends BaseContactsListFragment implements AccountSelectionDialog.AccountSelectionDelegate {

    private static final String TAG = MyContactsListFragment.class.getSimpleName();
    private static final String ALERT_DIALOG_TAG = TAG + "AlertDialog";

    /**
     * Null when no event was active at view creation; every use is guarded except inside the
     * loader callbacks, which only start once it exists.
     */
    private MyContactsViewModel viewModel;
    /**
     * Kept across view recreation because initAdapter only creates it when it is null; each new
     * view model wraps the same adapter.
     */
    protected MyContactsListRecyclerAdapter adapter;

    @Override public void onStart() {
        super.onStart();
        // Set title
        requireActivity().setTitle(getString(R.string.contacts_my_contacts_title));
        // Runs on every start, so each return to the screen logs another page view.
        logContactsMetrics(getString(R.string.contacts_my_contacts_title));
    }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Runs after super so the recycler view exists when the adapter is attached.
        initAdapter();
        return v;
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The holder always exists here because the base onViewCreated assigns it; after a restore
        // the login button keeps its visibility, so its click handler is set again.
        if (this.emptyListViewHolder.actionButton.getVisibility() == View.VISIBLE && savedInstanceState != null) {
            this.emptyListViewHolder.setActionButtonOnClickListener(getLoginClickListener());
        }
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // No active event means no view model, so no loaders are started.
        if (viewModel == null) {
            return;
        }
        // initLoader reuses existing loaders after recreation instead of querying again.
        LoaderManager.getInstance(this).initLoader(R.id.cc_pending_contacts_count_header_loader, null, new PendingContactsHeaderLoaderCallbacks());
        LoaderManager.getInstance(this).initLoader(R.id.cc_my_contacts_list_loader, null, new MyContactsLoaderCallbacks());
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflated before calling up, so the base search setup finds its menu item in this menu.
        inflater.inflate(R.menu.contact_list_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_export);
        // Re-checked each time the menu is invalidated, which updateExportIcon does after every
        // list load.
        item.setVisible(viewModel != null && viewModel.hasAcceptedContacts());
        super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        // Export opens the account picker, and the item is still passed up to super.
        if (item.getItemId() == R.id.action_export) {
            showAccountSelectionDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void updateEmptyView() {
        if (emptyListViewHolder == null) return;

        // Priority: search results message, then the signed-in empty state, then the sign-in
        // prompt.
        if (getSearchParcel().isSearchExpanded()) {
            setupSearchEmptyList();
        } else if (AuthenticationHelper.isAuthenticated()) {
            setupAuthenticatedEmptyList();
        } else {
            setupNotAuthenticatedEmptyList();
        }

        // When the view model reports an empty list, the empty view's background is made
        // transparent.
        if (viewModel != null && viewModel.shouldShowEmpty()) {
            // Make the empty view background transparent
            View emptyView = requireView().findViewById(android.R.id.empty);
            if (emptyView != null) {
                emptyView.setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent));
            }
        }
    }

    @Override protected void reloadList() {
        if (viewModel == null) {
            return;
        }
        // restartLoader drops the old queries and builds new ones, so the current search query
        // takes effect.
        LoaderManager.getInstance(this).restartLoader(R.id.cc_pending_contacts_count_header_loader, null, new PendingContactsHeaderLoaderCallbacks());
        LoaderManager.getInstance(this).restartLoader(R.id.cc_my_contacts_list_loader, null, new MyContactsLoaderCallbacks());
    }

    protected void setQuery(String query) {
        // viewModel is null when initAdapter returned early because no event was active.
        if (viewModel != null) {
            viewModel.setQuery(query);
        }
    }

    /**
     * LOGGED IN
     * Empty state for a logged-in user
     */
    public void setupAuthenticatedEmptyList() {
        emptyListViewHolder.setIconDrawableRes(R.drawable.icon_contacts);
        emptyListViewHolder.setTitleText(getString(R.string.contacts_my_contacts_empty_set_header));
        emptyListViewHolder.setDescriptionText(getString(R.string.contacts_my_contacts_empty_set_body));
        // Hides the button that the signed-out state may have shown.
        emptyListViewHolder.actionButton.setVisibility(View.GONE);
    }

    /**
     * NOT LOGGED IN
     * Empty state prompting the user to log in
     */
    public void setupNotAuthenticatedEmptyList() {
        emptyListViewHolder.setIconDrawableRes(R.drawable.icon_contacts);
        // The sign-in prompt hides the title instead of setting one.
        emptyListViewHolder.title.setVisibility(View.GONE);
        emptyListViewHolder.setDescriptionText(getString(R.string.contacts_my_contacts_log_in_prompt));
        emptyListViewHolder.setActionButtonText(getString(R.string.contacts_my_contacts_log_in_button));
        emptyListViewHolder.setActionButtonOnClickListener(getLoginClickListener());
    }

    /********************************************/
    //Adapter Code
    /********************************************/
    private void initAdapter() {

        //Adapter
        if (ActiveEventHelper.getActiveEvent(getActivity()) == null) {
            return;
        }
        if (adapter == null) {
            adapter = new MyContactsListRecyclerAdapter();
        }
        // A new view model is made for each view, bound to the kept adapter.
        viewModel = new MyContactsViewModel(adapter);
        getRecyclerView().setAdapter(adapter);
    }

    private View.OnClickListener getLoginClickListener() {
        return v -> login();
    }

    private void login() {
        try {
            // Sends the user to the login page with a return link to contacts; any failure is only
            // logged.
            AuthenticationHelper.redirectActivityToLoginPage(getContext(), "nx://contacts");
        } catch (Exception e) {
            CCLogger.error(TAG, "login", "Exception occurred while logging in", e);
        }
    }

    class PendingContactsHeaderLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The header query uses a fixed pending-contacts clause with no arguments, so the
            // search query does not narrow it.
            return new CursorLoader(requireContext(),
                    getListUri(),
                    null,
                    ContactsModel.PENDING_CONTACTS_WHERE_CLAUSE,
                    null,
                    viewModel.getSortOrder());
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            viewModel.onPendingContactsLoadFinished(cursor);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            viewModel.onPendingContactsLoaderReset();
        }
    }

    class MyContactsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Hide the empty list elements while new data loads
            if (emptyListViewHolder != null) {
                emptyListViewHolder.hideAllElements();
            }
            setLoading(true);
            // Selection parameters must be set up before the selection and its arguments are read
            // below.
            viewModel.initializeSelectionParams();
            return new CursorLoader(requireContext(),
                    getListUri(),
                    null,
                    viewModel.getLoaderSelection(),
                    viewModel.getLoaderSelectionArgs(),
                    viewModel.getSortOrder()
            );
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            setLoading(false);
            viewModel.swapCursor(data);
            updateEmptyView();
            // Refreshes the menu so export visibility matches the new data.
            updateExportIcon();
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            // Releases the old cursor from the adapter before the loader closes it.
            viewModel.swapCursor(null);
        }
    }

    @Override
    public void onSelectAccount(Account account) {
        launchContactsExport(account);
    }

    private void showAccountSelectionDialog() {
        ContactsAPIHandler contactsAPIHandler = new ContactsAPIHandler();
        // The device accounts reach the dialog under the "accounts" key; the choice comes back
        // through onSelectAccount.
        Account accounts[] = contactsAPIHandler.getAccounts();

        AccountSelectionDialog accountSelectionDialog = new AccountSelectionDialog();
        accountSelectionDialog.setDelegate(this);

        Bundle bundle = new Bundle();
        bundle.putParcelableArray("accounts", accounts);
        accountSelectionDialog.setArguments(bundle);
        accountSelectionDialog.show(getParentFragmentManager(), ALERT_DIALOG_TAG);
    }

    private void launchContactsExport(Account account) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("selectedAccount", account);

        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        Fragment contactListExportFragment = new ContactListExportFragment();
        contactListExportFragment.setArguments(bundle);
        // Replaces this fragment's own container and adds the swap to the back stack, so Back
        // returns to the list.
        ft.replace(getId(), contactListExportFragment,"custom_list_fragment_tag");
        ft.addToBackStack("custom_list_fragment_tag");
        ft.commit();
    }

    private void updateExportIcon(){
        // The load can finish while the fragment is detached, so the activity may be null.
        if(getActivity()!=null)
            getActivity().invalidateOptionsMenu();
    }
}
