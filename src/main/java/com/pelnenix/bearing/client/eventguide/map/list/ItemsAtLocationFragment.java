/*
 * Lists what is at one or several locations of a map and opens the chosen item. onCreate reads the
 * location and map oids from the arguments. When the loader is created, those oids become an
 * ItemsAtLocationModel, and each result is handed to the adapter. A click turns the chosen cursor
 * row into an nx url through ItemsAtLocationAdapter.generateUrl and starts the matching screen
 * through IntentBuilder.
 */
package com.pelnenix.bearing.client.eventguide.map.list;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.ModelLoader;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

public class ItemsAtLocationFragment extends ListViewFragment implements LoaderManager.LoaderCallbacks<CursorModel<?>> {

	// Data
	private String locationOid;
	/**
	 * This is filled either from a string array argument or from a comma-separated string.
	 */
	private String[] locationOids;
	private ItemsAtLocationAdapter adapter;
	private String mapOid;

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle(R.string.items_at_location);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupParameters();
	}

	/**
	 * Without arguments, all three fields stay null.
	 */
	private void setupParameters() {
		if (getArguments() == null) {
			return;
		}

		locationOid = getArguments().getString("location_oid");

		if (getArguments().containsKey("location_oids")) {
			locationOids = getArguments().getStringArray("location_oids");
			if (locationOids == null) {
				// This handles the case where "location_oids" was passed as one string, for
				// example "a,b" becomes ["a", "b"].
				locationOids = getArguments().getString("location_oids").split(",");
			}
		}

		mapOid = getArguments().getString("map_oid");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// An existing loader is restarted, so that a recreated view loads again with the current
		// fields instead of reusing the old model. Otherwise the loader is started fresh.
		Loader loader = getLoaderManager().getLoader(R.id.cc_items_at_location_loader);
		if(loader != null)
			getLoaderManager().restartLoader(R.id.cc_items_at_location_loader, null, this);
		else
			getLoaderManager().initLoader(R.id.cc_items_at_location_loader, null, this);
	}

	/**
	 * This list turns fast scrolling off by leaving this method empty.
	 */
	@Override
	public void setupFastScroll() {
		// Nothing to do
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Object obj = adapter.getItem(position);

		// Only Cursor items lead anywhere; clicks on any other item do nothing.
		if (obj instanceof Cursor) {
			String url = urlForCursorPosition((Cursor)obj);
			IntentBuilder intentBuilder = new IntentBuilder();
			Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), url);
			startActivity(intent);
		}
	}

	@Override
	protected void setupDataSource(Bundle savedInstanceState) {
		// The adapter is created here, and the loader callbacks below rely on this field being
		// set.
		adapter = new ItemsAtLocationAdapter();
		setListAdapter(adapter);
	}

	@Override
	public void onLoadFinished(Loader<CursorModel<?>> loader, CursorModel<?> data) {
		adapter.setModel(data);
	}

	@Override
	public void onLoaderReset(Loader<CursorModel<?>> loader) {
		// With a null model, the adapter's fillView returns early for every row.
		adapter.setModel(null);
	}

	@Override
	public Loader<CursorModel<?>> onCreateLoader(int id, Bundle args) {
		return new ModelLoader(getActivity(), generateModel());
	}

	/**
	 * A single location oid takes precedence; the oid array is used only when no single oid was
	 * given.
	 */
	public ItemsAtLocationModel generateModel() {
		return locationOid != null
				? new ItemsAtLocationModel(mapOid, locationOid)
				: new ItemsAtLocationModel(mapOid, locationOids);
	}

	private String urlForCursorPosition(@NonNull Cursor cursor) {
		ContentValues vals = new ContentValues();
		// The row is copied into ContentValues so generateUrl can pick the entity kind by column
		// presence, as the adapter does.
		DatabaseUtils.cursorRowToContentValues(cursor, vals);
		return ItemsAtLocationAdapter.generateUrl(vals);
	}

}
