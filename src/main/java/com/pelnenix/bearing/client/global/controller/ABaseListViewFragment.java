/*
 * Base for list screens built on ListFragment. onCreateView inflates the subclass layout, then
 * onViewCreated turns on fast scrolling and calls setupDataSource with a Bundle merged from the
 * activity's intent extras and the fragment's arguments. It also carries the screen's metric
 * values and gives helpers for login access and jumping to the last row.
 */
package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.util.analytics.TrackedParameterMap;

/**
 * Base of the fragments built around one ListView (a ListFragment). The layout comes from
 * specifyContentViewId() and must hold a ListView with the id android.R.id.list. Once the view
 * exists, fast scrolling is set up and the subclass fills the list in setupDataSource, which gets
 * the activity's intent extras merged with the fragment's arguments.
 */
public abstract class ABaseListViewFragment extends ListFragment {

    /** Values sent with the screen's page-view metric. */
    private final TrackedParameterMap metricsStringValues = new TrackedParameterMap();

    /** The layout holding the android.R.id.list ListView. */
    @LayoutRes
    protected abstract int specifyContentViewId();

    /** Builds the list's adapter (setListAdapter) from the parameters of the screen. */
    protected abstract void setupDataSource(Bundle parameters);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached to the container here because the fragment manager adds the returned view
        // itself.
        return inflater.inflate(specifyContentViewId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // super runs first because ListFragment finds the android.R.id.list view there;
        // getListView in the next steps depends on it.
        super.onViewCreated(view, savedInstanceState);
        setupFastScroll();
        setupDataSourceWithParameters();
    }

    /** Runs setupDataSource with the intent extras of the activity plus the fragment's arguments. */
    public void setupDataSourceWithParameters() {
        // A fresh Bundle is filled so neither the intent's extras nor the arguments are changed.
        Bundle parameters = new Bundle();
        FragmentActivity activity = getActivity();
        if (activity != null && activity.getIntent() != null && activity.getIntent().getExtras() != null) {
            parameters.putAll(activity.getIntent().getExtras());
        }
        if (getArguments() != null) {
            // Arguments are added after the extras, so a key present in both takes the argument's
            // value.
            parameters.putAll(getArguments());
        }
        setupDataSource(parameters);
    }

    /** Turns on the list's fast-scroll thumb; subclasses with short lists leave it off. */
    public void setupFastScroll() {
        ListView listView = getListView();
        listView.setFastScrollEnabled(true);
    }

    public TrackedParameterMap getMetricsStringValues() {
        return metricsStringValues;
    }

    /** The screen's login helper (see AccessHandler), or null while the fragment is not attached. */
    @Nullable
    protected AccessHandler getAccessHandler() {
        return AccessHandler.get(getActivity());
    }

    /** Shows the last row of the list. */
    public void scrollToBottom() {
        // Returns before getListView while there is no view, no adapter or no rows, so the call is
        // harmless at any point in the lifecycle.
        if (getView() == null || getListAdapter() == null || getListAdapter().getCount() == 0) {
            return;
        }
        ListView listView = getListView();
        // Selects the last index, e.g. 4 when the adapter has 5 rows.
        listView.setSelection(getListAdapter().getCount() - 1);
    }
}
