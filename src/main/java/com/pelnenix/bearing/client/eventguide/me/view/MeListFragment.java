/*
 * Shows the "Me" tab list, whose items and badge counts come from a MeListViewModel built on a
 * background loader. The loader is started when the activity is created and restarted on every
 * resume, so the list is rebuilt each time the tab returns. Each view model registers for badge
 * broadcasts. onPause unregisters the current one and onLoadFinished registers it again, so
 * updates arrive only while the list is in front. onStart logs a page view, and onResume also
 * shows or hides the branding logo for the selected event.
 */
package com.pelnenix.bearing.client.eventguide.me.view;

import android.content.Context;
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
import com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

public class MeListFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<MeListViewModel> {

    public static final String ME_LIST_FRAGMENT_TAG = MeListFragment.class.getSimpleName();
    private MeListAdapter meListAdapter;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The adapter is created before onActivityCreated starts the loader, so onLoadFinished
        // always has an adapter to fill.
        meListAdapter = new MeListAdapter();
        getRecyclerView().setAdapter(meListAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(
                R.id.cc_me_list_loader,
                null,
                this);
    }

    @Override
    public void onPause() {
        // Dropping the receiver while paused stops badge updates for a list that is not showing.
        // The next resume builds a fresh model, and the load delivery registers it again.
        if (meListAdapter != null && meListAdapter.getViewModel() != null) {
            meListAdapter.getViewModel().unregisterBroadcastReceiver();
        }
        super.onPause();
    }

    @Override
    protected int getContentId() {
        return R.layout.me_list_layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // log analytics
        TrackedParameterMap trackedParameterMap = new TrackedParameterMap();
        trackedParameterMap.put(TrackedParameterType.VIEW_TITLE, getString(R.string.bottom_nav_tab_title_me));
        // The arguments and the tab title are passed along so the page view can be told apart from
        // other list pages.
        AnalyticsEngine.pageViewed(
                TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_LIST,
                null,
                getArguments(),
                trackedParameterMap);
    }

    @Override
    public void onResume() {
        super.onResume();
        initCCLogoArea();
        // Restarting the loader on every resume rebuilds the items, so changes to the event's
        // features or to pending counts show up.
        reloadList();
    }

    private void reloadList() {
        getLoaderManager().restartLoader(
                R.id.cc_me_list_loader,
                null,
                this);
    }

    @Override
    public Loader<MeListViewModel> onCreateLoader(int id, Bundle args) {
        // The loading state shown here is cleared in onLoadFinished.
        setLoading(true);
        return new MyTask(getContext());
    }

    @Override
    public void onLoadFinished(Loader<MeListViewModel> loader, MeListViewModel data) {
        setLoading(false);
        meListAdapter.setViewModel(data);
        // The constructor already registers, and registerBroadcastReceiver returns early when a
        // receiver exists. This call matters when a cached model, unregistered in onPause, is
        // delivered again.
        if (meListAdapter.getViewModel() != null) {
            meListAdapter.getViewModel().registerBroadcastReceiver();
        }
    }

    @Override
    public void onLoaderReset(Loader<MeListViewModel> loader) {

    }

    /**
     * Keeps the last model it built. onStartLoading hands that cached model back at once and
     * builds a new one only when none exists or the content was marked changed.
     */
    private static class MyTask extends AsyncTaskLoader<MeListViewModel> {

        MeListViewModel viewModel;

        public MyTask(
                @NonNull
                        Context context) {
            super(context);
        }

        @Nullable
        @Override
        public MeListViewModel loadInBackground() {
            // Building the model builds its item list and registers its receiver on the loader
            // thread. With no selected event, the list stays empty.
            viewModel = new MeListViewModel(Event.getSelectedEvent());
            return viewModel;
        }

        @Override
        public void onCanceled(@Nullable MeListViewModel data) {
            // A cancelled result is never delivered, so its receiver is released here instead of
            // in onPause.
            if (data != null) {
                data.unregisterBroadcastReceiver();
            }
        }

        @Override
        protected void onReset() {
            // On reset, the cached model's receiver is released.
            if (viewModel != null) {
                viewModel.unregisterBroadcastReceiver();
            }
        }

        @Override
        protected void onStartLoading() {
            if (viewModel != null) {
                deliverResult(viewModel);
            }
            if (takeContentChanged() || viewModel == null) {
                forceLoad();
            }
        }
    }

    private void initCCLogoArea() {
        // This relies on onResume running after the view exists, so getView is not null here.
        View ccLogoView = getView().findViewById(R.id.cc_logo_area);
        Event event = Event.getSelectedEvent();
        // With no selected event, the logo keeps its current visibility.
        if (event != null) {
            if (event.getCcBranding()) {
                ccLogoView.setVisibility(View.VISIBLE);
            } else {
                ccLogoView.setVisibility(View.GONE);
            }
        }
    }

}
