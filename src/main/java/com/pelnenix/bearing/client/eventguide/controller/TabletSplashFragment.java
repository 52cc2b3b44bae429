/*
 * Shows the tablet launch-area layout and adds a toolbar search item that is visible only while a
 * full-text-search launch item is viewable. Between onStart and onStop it listens for a local
 * "userUpdated" broadcast and for content changes on the active event's launch-items and
 * group-restrictions URIs, and each of these re-checks that visibility. The query text and
 * expanded state are kept in a SearchParcel, which is saved in onSaveInstanceState and restored in
 * onCreate, and onCreateOptionsMenu uses it to rebuild the search view. Submitting a query either
 * starts an activity built from an APP_DATA source path or shows a FullTextSearchFragment under
 * the "centerFragment" tag.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.search.FullTextSearchFragment;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.UnboundContentObserver;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

import java.lang.ref.WeakReference;

/**
 * Splash fragment for tablets that offers full text search from the toolbar.
 */
public class TabletSplashFragment
        extends FullScreenImageFragment
        implements BaseToolbarActivity.ExpandSearchDelegate
{
    /**
     * Holds the ongoing query and the expanded flag; created lazily by getSearchParcel, so code
     * should read it through that method rather than directly.
     */
    private SearchParcel searchParcel;
    /**
     * Set in onCreateOptionsMenu and null before the menu exists, which is why
     * updateSearchMenuItem checks it inside the posted block.
     */
    private MenuItem searchMenuItem;
    /**
     * Created once and reused for every start/stop cycle; registered in onStart and unregistered
     * in onStop.
     */
    private UnboundContentObserver contentObserver;
    /**
     * Same lifecycle as contentObserver: built on the first registration and re-registered on each
     * onStart.
     */
    private BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has a saved parcel; otherwise getSearchParcel creates an empty
        // one on first use.
        if (savedInstanceState != null)
        {
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        }
        // Without this the fragment's onCreateOptionsMenu is never called and no search item is
        // added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.tablet_view_launch_area, container, false);
    }

    private void registerForUserAndContentUpdates()
    {
        // The receiver reacts only to the userUpdated action, and only by recomputing the search
        // item's visibility.
        if (receiver == null)
        {
            receiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context ctx, Intent intent)
                {
                    if ("com.pelnenix.userUpdated".equals(intent.getAction()))
                    {
                        updateSearchMenuItem();
                    }
                }
            };
        }

        IntentFilter userUpdatedFilter = new IntentFilter();
        userUpdatedFilter.addAction("com.pelnenix.userUpdated");

        // Registration runs on every onStart because onStop unregisters the same receiver
        // instance.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .registerReceiver(receiver,
                        userUpdatedFilter);

        if (contentObserver == null)
        {
            // The callback reaches the fragment only through a weak reference and does nothing
            // once the reference is cleared.
            WeakReference<Fragment> weakFragment = new WeakReference<>(this);
            contentObserver = new UnboundContentObserver(
                    () -> {
                        Fragment fragment = weakFragment.get();
                        if(fragment instanceof TabletSplashFragment)
                        {
                            ((TabletSplashFragment)fragment).updateSearchMenuItem();
                        }
                    });
        }

        // The active event falls back to the selected event; when neither exists, the method
        // returns before any URI is observed, although the broadcast receiver is already
        // registered by then.
        Event activeEvent = ActiveEventHelper.getActiveEvent(this);

        if (activeEvent == null)
        {
            activeEvent = Event.getSelectedEvent();
        }

        if(activeEvent == null)
        {
            return;
        }

        Uri launchItemsUri = EventContentProvider.buildEntityUri(activeEvent, "launch-items").build();

        // The same observer is registered for both entity URIs, so a change to either launch items
        // or group restrictions leads to the same visibility check.
        UnboundContentObserver.register(requireActivity(), launchItemsUri, true, contentObserver);

        Uri groupRestrictionsUri = EventContentProvider.buildEntityUri(activeEvent, "group-restrictions").build();

        UnboundContentObserver.register(requireActivity(), groupRestrictionsUri, true, contentObserver);
    }

    private void unregisterForUserAndContentUpdates()
    {
        // Called from onStop so that observers and the receiver stop calling into the fragment
        // while it is not started.
        UnboundContentObserver.unregister(requireActivity(), contentObserver);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .unregisterReceiver(receiver);
    }

    private void updateSearchMenuItem()
    {
        // Without an activity there is no UI thread to post to and no menu to change.
        if(getActivity() == null)
        {
            return;
        }

        // The work is posted to the UI thread because the broadcast receiver and content observer
        // also call this method.
        getActivity().runOnUiThread(() -> {
            if(this.searchMenuItem == null)
            {
                return;
            }

            // The item shows only when LaunchItem reports the full-text-search item as viewable,
            // so user or content changes can hide it.
            this.searchMenuItem.setVisible(LaunchItem.hasViewableItem(
                    "nx://fullTextSearch"
            ));
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The toolbar activity forwards search expand and collapse through this delegate; it is
        // removed again in onStop.
        if (getActivity() instanceof BaseToolbarActivity)
        {
            ((BaseToolbarActivity) getActivity()).addExpandSearchDelegate(this);
        }

        registerForUserAndContentUpdates();

        // The activity title follows the selected event's name, and is left unchanged when no
        // event is selected.
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent != null)
        {
            requireActivity().setTitle(selectedEvent.getName());
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (getActivity() instanceof BaseToolbarActivity)
        {
            ((BaseToolbarActivity) getActivity()).removeExpandSearchDelegate(this);
        }

        unregisterForUserAndContentUpdates();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        // With no host activity, nothing is inflated and searchMenuItem stays as it was.
        if (getActivity() == null)
        {
            return;
        }
        inflater.inflate(R.menu.map_fragment, menu);
        searchMenuItem = menu.findItem(R.id.action_search);

        // Runs after searchMenuItem is assigned, so the new item starts with the right visibility.
        updateSearchMenuItem();

        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // Read now, before the listeners below are attached, so the posted block uses the state as
        // it was when the menu was created.
        final String ongoingSearch = getSearchParcel().getOngoingSearch().toString();
        final boolean wasExpanded = getSearchParcel().isSearchExpanded();
        // The posted block holds the activity only weakly and skips the collapse check once the
        // reference is cleared.
        WeakReference<Activity> weakActivity = new WeakReference<>(requireActivity());
        searchView.post(() -> {
            // restore the query once the view is laid out; collapse the item if the activity
            // still reports it expanded although it was not expanded before
            searchView.setQuery(ongoingSearch, false);
            if(!wasExpanded)
            {
                Activity activity = weakActivity.get();
                if(activity instanceof AViewController &&
                        ((AViewController)activity).isSearchViewExpanded())
                {
                    searchMenuItem.collapseActionView();
                }
            }
        });

        // Restores an expanded search at once; setIconified(false) opens the text field as well as
        // expanding the action view.
        if (getSearchParcel().isSearchExpanded())
        {
            searchMenuItem.expandActionView();
            searchView.setIconified(false);
        }

        searchView.setQueryHint(getString(R.string.universal_search));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String s)
            {
                // The query is placed into a fresh intent and read back from it together with its
                // APP_DATA bundle, which selects between the two branches below.
                Intent intent = new Intent();
                intent.putExtra(SearchManager.QUERY, s);
                String searchQuery = intent.getStringExtra(SearchManager.QUERY);
                Bundle data = intent.getBundleExtra(SearchManager.APP_DATA);

                FragmentManager fm = requireActivity().getSupportFragmentManager();

                if (data != null)// navigate to the result uri
                {
                    String source = data.getString("source");
                    // The result URI is the source path with the query added as a "search"
                    // parameter, then turned into an activity intent.
                    CompassUriBuilder builder = new CompassUriBuilder();
                    builder._encodedPath(source);
                    builder.appendQueryParameter("search", searchQuery);
                    String uri = builder.toString();

                    Intent launchIntent = new IntentBuilder()
                            .buildBaseActivityIntentFromNxUrl(requireContext(), uri);

                    // The APP_DATA extras are passed on to the launched activity.
                    launchIntent.putExtras(data);
                    startActivity(launchIntent);
                }
                else // do full text search
                {
                    // An existing FullTextSearchFragment under the tag is reused; otherwise a new
                    // one is seeded with the parcel's ongoing search.
                    Fragment fragment = fm.findFragmentByTag("centerFragment");
                    FullTextSearchFragment fullTextSearchFragment;
                    if (!(fragment instanceof FullTextSearchFragment))
                    {
                        fullTextSearchFragment = new FullTextSearchFragment();
                        fullTextSearchFragment.setSearchQuery(getSearchParcel().getOngoingSearch());
                    }
                    else
                    {
                        fullTextSearchFragment = (FullTextSearchFragment) fragment;
                    }
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                    // Replace is used when any fragment already holds the tag, add when the
                    // container has none, so only one fragment carries "centerFragment".
                    if (requireActivity().getSupportFragmentManager().findFragmentByTag("centerFragment") != null)
                    {
                        transaction.replace(R.id.container, fullTextSearchFragment, "centerFragment");
                    }
                    else
                    {
                        transaction.add(R.id.container, fullTextSearchFragment, "centerFragment");
                    }
                    // Added to the back stack so that Back leaves the search results.
                    transaction.addToBackStack("nx://fullTextSearch");
                    transaction.commit();
                }
                // Collapsing after submit also clears the parcel's query and flag, through the
                // expand listener or the activity's delegate call.
                searchMenuItem.collapseActionView();
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s)
            {
                // Keeps the parcel in step with each keystroke so that a saved state or a rebuilt
                // menu restores the typed text.
                getSearchParcel().setOngoingSearch(s);
                return true;
            }
        });
        // a BaseToolbarActivity forwards expand / collapse through the ExpandSearchDelegate instead
        if (!(getActivity() instanceof BaseToolbarActivity))
        {
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
            {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item)
                {
                    onCollapseSearchView();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item)
                {
                    onExpandSearchView(item);
                    return true;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The host activity must be an AViewController here; the saved expanded flag comes from
        // the activity, not from the parcel's last value.
        searchParcel = getSearchParcel();
        searchParcel.setSearchExpanded(((AViewController) requireActivity()).isSearchViewExpanded());
        outState.putParcelable("search_parcel", searchParcel);
    }

    private SearchParcel getSearchParcel()
    {
        if (searchParcel == null)
        {
            searchParcel = new SearchParcel();
        }

        return searchParcel;
    }

    @Override
    public void onExpandSearchView(MenuItem item)
    {
        // Only the flag changes on expand, so the earlier query text stays in the parcel.
        getSearchParcel().setSearchExpanded(true);
    }

    @Override
    public void onCollapseSearchView()
    {
        // Collapsing drops the query as well, so a later menu rebuild starts with an empty search
        // field.
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSearchExpanded(false);
    }
}
