/*
 * List screen that takes its data from an MLLAdapterFetcher built in setupDataSource, and installs
 * a new adapter whenever the fetcher switches between browsing and searching. The search menu
 * appears only when the fetcher reports that search is enabled. Expanding the menu or submitting a
 * query first puts the fetcher in search mode and installs its adapter; collapsing the menu clears
 * the search and installs the browsing adapter again. A click resolves a navigation URL from the
 * adapter's item, which is either a Cursor, read through FullTextSearchLoaderHandler, or a JSON
 * row.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.search.FullTextSearchLoaderHandler;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;

import org.json.JSONObject;

/**
 * A multi-level list (nx://list, nx://listWithSearch, nx://multilevelList with "listName" and
 * "listLevel"): the rows of the list template's query, a page at a time, under their section
 * headers. A row opens its "url" (often the next level of the list), else the detail of the row
 * in the list's table. When the list's table is indexed for full text search the toolbar offers
 * a search inside the list, whose results replace the rows until the search is closed.
 */
public class MultilevelListFragment extends ListViewFragment {

    private MLLAdapterFetcher fetcher;
    private Bundle parameters = new Bundle();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected void setupDataSource(Bundle parameters) {
        // Kept so that onStart can fall back to the "title" parameter.
        this.parameters = parameters;
        FragmentActivity activity = requireActivity();
        fetcher = new MLLAdapterFetcher(parameters, activity);
        setListAdapter(fetcher.generateAdapter(activity));
        fetcher.onRestore(activity, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fetcher's title wins when it is non-empty; otherwise the parameter is used, and an
        // empty result leaves the activity title unchanged.
        String title = fetcher != null ? fetcher.getTitle() : null;
        if (TextUtils.isEmpty(title)) {
            title = parameters.getString("title");
        }
        if (getActivity() != null && !TextUtils.isEmpty(title)) {
            getActivity().setTitle(title);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // No menu is inflated without a fetcher or without search support, so the listeners below
        // always have a fetcher.
        if (fetcher == null || !fetcher.searchEnabled()) {
            return;
        }
        inflater.inflate(R.menu.multilevel_list_fragment, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(fetcher.getSearchHint());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // startSearch does nothing if the list is already searching; it makes sure the
                // search adapter is in place before the query reaches the fetcher.
                startSearch();
                fetcher.onSearch(query, requireActivity());
                // Dropping focus closes the keyboard so the results can be seen.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView; only a submitted query runs a
                // search.
                return false;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                startSearch();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Leaves search mode only if it was entered, then builds a fresh browsing adapter
                // after clearSearch; returning true lets the view collapse.
                if (fetcher.isSearching()) {
                    fetcher.clearSearch(requireActivity());
                    setListAdapter(fetcher.generateAdapter(requireActivity()));
                }
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Switches the list to its search results (empty until a query is submitted).
     */
    private void startSearch() {
        // The guard keeps a second expand or submit from building another search adapter.
        if (!fetcher.isSearching()) {
            fetcher.startSearch(requireActivity());
            setListAdapter(fetcher.generateAdapter(requireActivity()));
        }
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        ListAdapter adapter = getListAdapter();
        Object item = adapter != null ? adapter.getItem(position) : null;
        String url = null;
        if (item instanceof Cursor) {
            url = FullTextSearchLoaderHandler.navigationUrlForCursor((Cursor) item);
        } else if (item instanceof JSONObject) {
            JSONObject row = (JSONObject) item;
            // isNull is checked first because optString would turn a JSON null into the text
            // "null".
            url = row.isNull("url") ? null : row.optString("url", null);
            String oid = row.isNull("oid") ? null : row.optString("oid", null);
            if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(oid) && !TextUtils.isEmpty(fetcher.getTableName())) {
                url = new Uri.Builder().scheme("nx").authority("detail")
                        .appendQueryParameter("tableName", fetcher.getTableName())
                        .appendQueryParameter("oid", oid)
                        .build().toString();
            }
        }
        // Nothing happens when no URL could be formed or the fragment is detached.
        if (!TextUtils.isEmpty(url) && getActivity() != null) {
            NavigationHelper.navigateToUrl(getActivity(), url);
        }
    }
}
