/*
 * Activity for the event directory. onCreate restores the search state and the selected tab, sets
 * up the toolbar and drawer, adds both event lists to one container with one of them hidden, and
 * builds the tabs, which switch lists by hide/show. The SearchParcel is the shared search state:
 * the query listener, the expand/collapse listener and expandSearchView keep it current, and it is
 * saved with the tab in onSaveInstanceState. onCreateOptionsMenu then uses it either to reopen the
 * search or to check whether to open it. A single background thread counts the downloaded events
 * for that check.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.BaseEventListFragment;
import com.pelnenix.bearing.client.eventdirectory.event.CurrentAndFutureEventsListFragment;
import com.pelnenix.bearing.client.eventdirectory.event.PastEventsListFragment;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.util.CCLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The event directory, the app's first screen: current/upcoming and past events as two tabs, the
 * account panel (MyAccountFragment) as a drawer on phones or a side pane on tablets, and the
 * toolbar search, whose submitted query is handed to both lists through doSearch.
 */
public class EventDirectoryController extends AViewController {
    private static final String TAG = EventDirectoryController.class.getSimpleName();

    /**
     * Fragment tags used to find the lists and the account panel, including after the fragment
     * manager restores them.
     */
    private static final String TAG_CURRENT = "currentAndFutureEventsList";
    private static final String TAG_PAST = "pastEventsList";
    private static final String TAG_MY_ACCOUNT = "myAccount";
    private static final String STATE_SEARCH_PARCEL = "search_parcel";
    private static final String STATE_SELECTED_TAB = "selected_tab";

    /**
     * Tab positions, matching the order in which initTabs adds the tabs.
     */
    private static final int TAB_CURRENT = 0;
    private static final int TAB_PAST = 1;

    /**
     * One static thread shared by all instances, so the downloaded-event counts run one at a time
     * off the main thread.
     */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

    /**
     * Posts results from BACKGROUND back to the main thread, where views may be touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private TabLayout tabLayout;
    private MenuItem searchItem;
    private SearchView searchView;
    private SearchParcel searchParcel;
    /**
     * Updated by showTab and saved with the state. initFragments and initTabs read it to restore
     * the right list and tab.
     */
    private int selectedTab = TAB_CURRENT;
    // Set while the search view is opened or closed from code, so the listeners do not search again
    private boolean updatingSearchView;

    /**
     * The layout of this screen (also picked up by a base class that sets the content view itself).
     */
    protected int specifyContentViewId() {
        return R.layout.event_directory_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the list container is already there, the content view was set elsewhere and the
        // layout is not inflated a second time.
        if (findViewById(R.id.event_list_container) == null) {
            setContentView(specifyContentViewId());
        }

        if (savedInstanceState != null) {
            searchParcel = savedInstanceState.getParcelable(STATE_SEARCH_PARCEL);
            selectedTab = savedInstanceState.getInt(STATE_SELECTED_TAB, TAB_CURRENT);
        }
        // With no saved state, or saved state without a parcel, a fresh parcel is created, so
        // searchParcel is never null from here on.
        if (searchParcel == null) {
            searchParcel = new SearchParcel();
        }

        // The order matters: initFragments and initTabs both read the selectedTab restored above.
        initToolbar();
        initFragments(savedInstanceState);
        initTabs();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Only sets the toolbar when no action bar has been set yet, so an existing one is kept.
        if (toolbar != null && getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.event_directory_title);
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        // The drawer and its toggle exist only when the layout has a drawer. Otherwise
        // drawerToggle stays null and every later use of it is skipped.
        if (drawerLayout != null && toolbar != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.event_directory_drawer_open, R.string.event_directory_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
        }
    }

    private void initFragments(Bundle savedInstanceState) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The current list's tag is taken as proof that the manager restored the fragments. If it
        // is missing, all of them are added again.
        if (savedInstanceState != null && fragmentManager.findFragmentByTag(TAG_CURRENT) != null) {
            // The fragment manager restores the lists and the account panel itself
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment current = new CurrentAndFutureEventsListFragment();
        Fragment past = new PastEventsListFragment();
        // Both lists share one container and both stay added. Switching tabs only hides one of
        // them, so each keeps its own state and search while it is hidden.
        transaction.add(R.id.event_list_container, current, TAG_CURRENT);
        transaction.add(R.id.event_list_container, past, TAG_PAST);
        if (selectedTab == TAB_PAST) {
            transaction.hide(current);
        } else {
            transaction.hide(past);
        }
        // The account panel is added only when the layout has a container for it.
        if (findViewById(R.id.my_account_container) != null) {
            transaction.add(R.id.my_account_container, new MyAccountFragment(), TAG_MY_ACCOUNT);
        }
        // commitNow makes the fragments exist before the menu and search code look them up by tag.
        transaction.commitNow();
    }

    private void initTabs() {
        tabLayout = findViewById(R.id.event_directory_tabs);
        if (tabLayout == null) {
            return;
        }
        // The second argument of addTab selects the restored tab. The listener is added
        // afterwards, so this initial selection does not call showTab.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.event_directory_tab_current), selectedTab == TAB_CURRENT);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.event_directory_tab_past), selectedTab == TAB_PAST);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // the selected tab shows its list
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // nothing changes
            }
        });
    }

    private void showTab(int position) {
        selectedTab = position;
        Fragment current = getSupportFragmentManager().findFragmentByTag(TAG_CURRENT);
        Fragment past = getSupportFragmentManager().findFragmentByTag(TAG_PAST);
        // If the lists have not been added yet, only selectedTab changes.
        if (current == null || past == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (position == TAB_PAST) {
            transaction.hide(current).show(past);
        } else {
            transaction.hide(past).show(current);
        }
        // commitAllowingStateLoss lets a tab switch go through even after the state has been
        // saved.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The directory shows no event: its account rows and a log out here are the app user's
        if (!Event.isSelectedEventEmpty()) {
            Event.setSelectedEvent((Event) null);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer icon again once the restored state has been applied.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.event_directory, menu);
        searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
            initSearchView();
        }
        // After the search is set up, the parcel decides whether to reopen the search or to run
        // the downloaded-events check.
        super.onCreateOptionsMenu(menu);

        if (searchParcel.isSearchExpanded()) {
            // Restores the search as it was before a configuration change
            expandSearchView();
        } else {
            checkShowingSearchScreen();
        }
        return true;
    }

    private void initSearchView() {
        if (searchView != null) {
            searchView.setQueryHint(getString(R.string.event_directory_search_hint));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    submitSearch(query);
                    searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing does not search; only a submit changes the lists.
                    return false;
                }
            });
        }

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchParcel.setSearchExpanded(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchParcel.setSearchExpanded(false);
                // Resets the lists only when a search is active and the collapse does not come
                // from code that sets updatingSearchView.
                if (!updatingSearchView && !TextUtils.isEmpty(getSubmittedSearch())) {
                    // Closing the search shows the full lists again
                    submitSearch("");
                }
                return true;
            }
        });
    }

    private String getSubmittedSearch() {
        CharSequence submitted = searchParcel.getSubmittedSearch();
        return submitted == null ? null : submitted.toString();
    }

    private void submitSearch(String query) {
        // Stores the trimmed query and passes null to the lists when it is empty. For example, "
        // pop " is stored and sent as "pop", while "   " stores "" and sends null, which is also
        // what a collapse uses to clear the search.
        String trimmed = query == null ? "" : query.trim();
        searchParcel.setSubmittedSearch(trimmed);
        String search = trimmed.isEmpty() ? null : trimmed;
        for (BaseEventListFragment list : getEventLists()) {
            list.doSearch(search);
        }
    }

    private BaseEventListFragment[] getEventLists() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment current = fragmentManager.findFragmentByTag(TAG_CURRENT);
        Fragment past = fragmentManager.findFragmentByTag(TAG_PAST);
        // The array is sized to the lists that exist and are BaseEventListFragments (0 to 2), so
        // callers can loop over it without null checks.
        int count = (current instanceof BaseEventListFragment ? 1 : 0) + (past instanceof BaseEventListFragment ? 1 : 0);
        BaseEventListFragment[] lists = new BaseEventListFragment[count];
        int i = 0;
        if (current instanceof BaseEventListFragment) {
            lists[i++] = (BaseEventListFragment) current;
        }
        if (past instanceof BaseEventListFragment) {
            lists[i] = (BaseEventListFragment) past;
        }
        return lists;
    }

    /**
     * @return the state of the toolbar search (never null)
     */
    @NonNull
    public SearchParcel getSearchParcel() {
        return searchParcel;
    }

    /**
     * Opens the toolbar search field with the submitted search (empty after a reset) and focuses it.
     */
    public void expandSearchView() {
        if (searchItem == null) {
            // The menu is not built yet; onCreateOptionsMenu opens the search then
            searchParcel.setSearchExpanded(true);
            return;
        }
        updatingSearchView = true;
        // Expanding triggers the expand listener, which marks the parcel as expanded.
        searchItem.expandActionView();
        updatingSearchView = false;
        if (searchView != null) {
            String submitted = getSubmittedSearch();
            // Puts the last submitted query back in the field without submitting it (false), so
            // the lists are not searched again.
            searchView.setQuery(submitted == null ? "" : submitted, false);
            searchView.requestFocus();
        }
    }

    /**
     * Decides again whether the search screen should show: an app whose list comes from the server
     * only for a search (not a custom app) opens the search when no event is downloaded, as the
     * list then has nothing to show.
     */
    public void checkShowingSearchScreen() {
        // Custom apps, and a search that is already open, skip the check.
        if (ApplicationDelegate.isCustomApp() || searchParcel.isSearchExpanded()) {
            return;
        }
        // The count query runs on BACKGROUND and its result is posted to the main thread. There
        // the search is opened only if it is still needed: the activity is not finishing and the
        // search has not been opened in the meantime.
        BACKGROUND.execute(() -> {
            final boolean hasDownloadedEvents = hasDownloadedEvents();
            mainHandler.post(() -> {
                if (!hasDownloadedEvents && !isFinishing() && !searchParcel.isSearchExpanded()) {
                    expandSearchView();
                }
            });
        });
    }

    private boolean hasDownloadedEvents() {
        try (Cursor cursor = getContentResolver().query(AppContentProvider.getEventsUri(),
                new String[]{"oid"}, "is_downloaded = ?", new String[]{"1"}, null)) {
            // A null cursor counts as no downloaded events.
            return cursor != null && cursor.getCount() > 0;
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "Could not count the downloaded events: " + e.getMessage());
            // A failing query counts as having events, so the search is not forced open on an
            // error.
            return true;
        }
    }

    /**
     * Closes the account drawer (phones; the tablet pane stays).
     */
    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button that opens or closes the drawer; all other items go
        // to super.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then an open search, and only after that leaves the
        // screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
            return;
        }
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the search state and the tab.
        outState.putParcelable(STATE_SEARCH_PARCEL, searchParcel);
        outState.putInt(STATE_SELECTED_TAB, selectedTab);
    }
}
