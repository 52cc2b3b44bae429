/*
 * Puts section headers between the rows of a list model and pages in more rows as the user
 * scrolls. The same model is handed to the wrapped row adapter, so positions mean the same in
 * both. Rows are drawn by passing the position through unchanged, and headers are drawn here.
 * Changes the row adapter announces are forwarded as this adapter's own change, and reaching the
 * last position of a paged model asks it to load the next page.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;

/**
 * Adapter for a paged, sectioned list model. Header positions (those for which the model gives a
 * header string) are drawn with the header layout; every other position is drawn by the wrapped
 * row adapter, which is given the same model so positions line up. Showing the last row asks a
 * paged model for its next page.
 */
public class PagedListAdapter extends ADataSourceAdapter {

    private final Context context;
    private final ListAdapter rowAdapter;
    private final int headerLayoutId;
    private final int headerTitleId;
    /**
     * When false, neither a new model nor a change from the row adapter redraws the list.
     */
    private boolean notifyOnChange = true;
    private Model<?> pagedModel;

    public PagedListAdapter(@NonNull Context context, @NonNull ListAdapter rowAdapter, @Nullable CursorModel<?> model,
                            int headerLayoutId, int headerTitleId) {
        this.context = context;
        this.rowAdapter = rowAdapter;
        this.headerLayoutId = headerLayoutId;
        this.headerTitleId = headerTitleId;
        // Changes announced by the row adapter (for example a bookmark toggle) redraw this list too.
        rowAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (notifyOnChange) {
                    PagedListAdapter.super.notifyDataSetChanged();
                }
            }
        });
        if (model != null) {
            setModel(model);
        }
    }

    /**
     * Whether setting a new model redraws the list right away.
     */
    public void setNotifyDataSetChanged(boolean notify) {
        this.notifyOnChange = notify;
    }

    @Override
    public void setModel(Model model) {
        super.setModel(model);
        this.pagedModel = model;
        // Only a row adapter that is itself a data-source adapter is given the model; any other
        // row adapter must already line up with it.
        if (rowAdapter instanceof ADataSourceAdapter) {
            ((ADataSourceAdapter) rowAdapter).setModel((CursorModel) model);
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    @Nullable
    public Model<?> getPagedModel() {
        return pagedModel;
    }

    private boolean isHeader(int position) {
        // A position is a header only when the model is sectioned and gives a non-null header
        // string there; any other model has no headers.
        return pagedModel instanceof ISectionedModel
                && ((ISectionedModel) pagedModel).getHeaderStringForPosition(position) != null;
    }

    @Override
    public int getCount() {
        return pagedModel == null ? 0 : pagedModel.getCount();
    }

    @Override
    public Object getItem(int position) {
        return pagedModel == null ? null : pagedModel.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One extra view type for headers, numbered right after the row adapter's own types, e.g.
        // rows with types 0 and 1 give headers type 2.
        return rowAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return rowAdapter.getViewTypeCount();
        }
        return rowAdapter.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Headers can't be selected; see isEnabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Runs before the header check, so a header in the last position also triggers the next
        // page.
        requestNextPageIfNeeded(position);

        if (isHeader(position)) {
            // A recycled view here is always a header, because the view type keeps header and row
            // views apart.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(headerLayoutId, parent, false);
            }
            TextView title = view.findViewById(headerTitleId);
            if (title != null) {
                title.setText(((ISectionedModel) pagedModel).getHeaderStringForPosition(position));
            }
            return view;
        }
        return rowAdapter.getView(position, convertView, parent);
    }

    /**
     * Reaching the last loaded row of a paged model that has more rows starts loading the next page.
     */
    private void requestNextPageIfNeeded(int position) {
        // e.g. with 20 loaded positions, drawing position 19 requests another page while the model
        // reports more; drawing 18 does not.
        if (pagedModel instanceof PagedListLoader.PagedModel && position >= getCount() - 1 && pagedModel.hasMore()) {
            ((PagedListLoader.PagedModel) pagedModel).broadcastPageLoad();
        }
    }
}
