/*
 * Shows the list of viewable launch items in a recycler view, loading them off the main thread
 * through a LoaderManager loader. The adapter is created in onCreateView and the loader is first
 * started in onActivityCreated. Every onResume restarts it, so the list is fetched again each time
 * the screen returns. onCreateLoader turns the loading indicator on, and onLoadFinished turns it
 * off and hands the list to the adapter. Each onStart also reports a page view to analytics.
 */
package com.pelnenix.bearing.client.eventguide.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.List;

public class MoreFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<List<LaunchItem>> {

	private MoreListAdapter adapter;

	public MoreFragment() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// Must exist before loading finishes, since onLoadFinished only fills an adapter that is
		// already set.
		adapter = new MoreListAdapter();
		getRecyclerView().setAdapter(adapter);

		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(R.id.cc_more_list_loader, null, this);
	}

	@Override
	protected int getContentId() {
        return R.layout.base_recyclerview_layout;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Track the screen view.
		TrackedParameterMap extras = new TrackedParameterMap();
		extras.put(TrackedParameterType.VIEW_TITLE, getString(R.string.bottom_nav_tab_title_more));
		AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), extras);
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadList();
	}

	private void reloadList() {
		// restartLoader discards the previous loader and builds a new one through onCreateLoader,
		// so a fresh query runs.
		getLoaderManager().restartLoader(R.id.cc_more_list_loader, null, this);
	}

	@Override
	public Loader<List<LaunchItem>> onCreateLoader(int id, Bundle args) {
		setLoading(true);

        return new AsyncTaskLoader<List<LaunchItem>>(getActivity()) {
            List<LaunchItem> data;

            @Override
            public List<LaunchItem> loadInBackground() {
                data = LaunchItem.getAllViewableItems();
                return data;
            }

            @Override
            protected void onStartLoading() {
                // Cached results from an earlier load are delivered at once. A load is forced only
                // when content changed or nothing is cached yet.
                if(data != null){
                    deliverResult(data);
                }
                if(takeContentChanged() || data == null) forceLoad();
            }
        };
	}

	@Override
    public void onLoaderReset(@NonNull Loader<List<LaunchItem>> loader) {
		// nothing for now
	}

	@Override
    public void onLoadFinished(@NonNull Loader<List<LaunchItem>> loader, List<LaunchItem> data) {
		setLoading(false);

		// Null until onCreateView has run, in which case the result is dropped.
		if (adapter != null) {
			adapter.setLaunchItems(data);
		}
	}
}
