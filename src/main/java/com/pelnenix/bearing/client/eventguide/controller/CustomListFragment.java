/*
 * Shows a custom list through a loader: setupDataSource stores the screen parameters and builds
 * the JSON adapter, onViewCreated restarts the loader, and the loader wraps a CustomListModel
 * built from those same parameters. onLoadFinished then hands the resulting model to the adapter.
 * The parameters field is shared state that must be set before the loader is created. It starts as
 * an empty bundle, so onStart and onCreateLoader never read a null bundle. A row tap reads the
 * row's JSON object and navigates to its url value.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.ModelLoader;
import com.pelnenix.bearing.client.eventguide.model.CustomListModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;

import org.json.JSONObject;

/**
 * A planner-made list (nx://customList?listName=...&amp;title=...): the rows of the custom list
 * named by "listName" in their sort order, each with its name, description and image; a tapped row
 * opens its URL. The screen's title is "title", else the list name.
 */
public class CustomListFragment extends ListViewFragment implements LoaderManager.LoaderCallbacks<CursorModel<?>> {

    private JSONListAdapter adapter;
    /**
     * Starts empty rather than null, so the getString calls in onStart return null instead of
     * throwing if setupDataSource has not run yet.
     */
    private Bundle parameters = new Bundle();

    @Override
    protected void setupDataSource(Bundle parameters) {
        this.parameters = parameters;
        // "name" and "description" bind to the title and subtitle views. The image binder reads
        // "image_path" and "image_url" for the async image view. The cursor stays null until the
        // loader delivers a model.
        adapter = new JSONListAdapter(getActivity(), null, R.layout.list_item_guide_left_image,
                new String[]{"name", "description"},
                new int[]{R.id.list_item_title, R.id.list_item_subtitle},
                new RemoteImageBinder(R.id.list_item_async_image, "image_path", "image_url"));
        adapter.setBitmapHandler(new BitmapHandlerFactory(getActivity()).getBitmapHandler());
        setListAdapter(adapter);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // restartLoader rather than initLoader, so a recreated view always runs a fresh query with
        // the current parameters instead of reusing an earlier result.
        LoaderManager.getInstance(this).restartLoader(R.id.cc_custom_list_loader, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        String title = parameters.getString("title");
        // An empty or missing title falls back to the list name; when both are empty the activity
        // title is left unchanged.
        if (TextUtils.isEmpty(title)) {
            title = parameters.getString("listName");
        }
        if (getActivity() != null && !TextUtils.isEmpty(title)) {
            getActivity().setTitle(title);
        }
    }

    /**
     * Overrides the base method with nothing, so no fast-scroll thumb is set up.
     */
    @Override
    public void setupFastScroll() {
        // custom lists are short
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Object item = adapter.getItem(position);
        // optString with a null fallback yields null when the row has no url, and a non-JSON item
        // also gives null; either way the tap only runs the superclass handling.
        String url = item instanceof JSONObject ? ((JSONObject) item).optString("url", null) : null;
        if (!TextUtils.isEmpty(url) && getActivity() != null) {
            NavigationHelper.navigateToUrl(getActivity(), url);
        }
    }

    @NonNull
    @Override
    public Loader<CursorModel<?>> onCreateLoader(int id, Bundle args) {
        return new ModelLoader(requireActivity(), new CustomListModel(parameters));
    }

    @Override
    public void onLoadFinished(@NonNull Loader<CursorModel<?>> loader, CursorModel<?> data) {
        adapter.setModel(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<CursorModel<?>> loader) {
        // Dropping the model when the loader resets keeps the adapter from reading data the loader
        // no longer provides.
        adapter.setModel(null);
    }
}
