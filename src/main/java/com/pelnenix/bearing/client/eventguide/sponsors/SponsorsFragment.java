/*
 * Lists sponsor organizations in a SimpleCursorAdapter fed by a CursorLoader on
 * SponsorsContentProvider. setupDataSource creates the adapter with no cursor, onViewCreated
 * restarts the loader, and the loader callbacks swap cursors in and out. A tapped row reads its
 * oid from the adapter's cursor and navigates to that organization's detail.
 */
package com.pelnenix.bearing.client.eventguide.sponsors;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.sponsors.content.SponsorsContentProvider;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;

/**
 * The event's sponsors (nx://sponsors, the footer of the featured sponsors card): every sponsor
 * organization the user may see, from {@link SponsorsContentProvider}, by sponsorship level and
 * name; a row opens the organization's detail.
 */
public class SponsorsFragment extends ListViewFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private SimpleCursorAdapter adapter;

    @Override
    protected void setupDataSource(Bundle parameters) {
        // organization_name and sponsorship_level bind to the title and subtitle. Flags 0 means
        // the adapter registers no content observer of its own.
        adapter = new SimpleCursorAdapter(requireActivity(), R.layout.list_item_guide_left_image, null,
                new String[]{"organization_name", "sponsorship_level"},
                new int[]{R.id.list_item_title, R.id.list_item_subtitle}, 0);
        setListAdapter(adapter);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // restartLoader drops any previous loader with this ID, so each new view runs a fresh
        // query instead of reusing an earlier result.
        LoaderManager.getInstance(this).restartLoader(R.id.cc_sponsors_loader, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            getActivity().setTitle(R.string.sponsors_title);
        }
    }

    @Override
    public void setupFastScroll() {
        // sponsor lists are short
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Cursor cursor = adapter.getCursor();
        // moveToPosition fails for a position outside the cursor, and getColumnIndexOrThrow throws
        // if the provider result has no oid column.
        if (cursor != null && cursor.moveToPosition(position) && getActivity() != null) {
            String oid = cursor.getString(cursor.getColumnIndexOrThrow("oid"));
            NavigationHelper.navigateToUrl(getActivity(), NavigatorUrl.detailUrlWithTableNameAndOid("organizations", oid));
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // levels in their sequence, sponsors without a level last
        return new CursorLoader(requireActivity(), SponsorsContentProvider.getUri(), null, null, null,
                "s.sequence_number IS NULL, s.sequence_number, organization_name COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the previous cursor; the loader owns its cursors and closes
        // them.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}
