/*
 * Base for ListView adapters over a sectioned model. Count and items come from the model only when
 * it is also a Model. Every position whose header string is non-null gets the header view type and
 * cannot be tapped; the model is asked anew on each call. Subclasses build the views, and setting
 * a new model makes the list redraw.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.widget.BaseAdapter;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;

/**
 * A ListView adapter over a sectioned model: header rows (getHeaderStringForPosition non-null)
 * get their own view type and cannot be tapped. Subclasses make the views.
 */
public abstract class SectionedListDataSourceAdapter extends BaseAdapter {
    /**
     * Values returned by getItemViewType; ListView needs them to stay below getViewTypeCount,
     * which is 2.
     */
    protected static final int VIEW_TYPE_ROW = 0;
    protected static final int VIEW_TYPE_HEADER = 1;

    private ISectionedModel sectionedModel;

    public void setSectionedModel(@Nullable ISectionedModel sectionedModel) {
        this.sectionedModel = sectionedModel;
        // Tells the attached list to requery count, types and views for the new model, null
        // included.
        notifyDataSetChanged();
    }

    @Nullable
    public ISectionedModel getSectionedModel() {
        return sectionedModel;
    }

    protected boolean isHeader(int position) {
        return sectionedModel != null && sectionedModel.getHeaderStringForPosition(position) != null;
    }

    @Override
    public int getCount() {
        // A null model, or one that is sectioned but not a Model, gives an empty list.
        return sectionedModel instanceof Model ? ((Model<?>) sectionedModel).getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        return sectionedModel instanceof Model ? ((Model<?>) sectionedModel).getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it does not follow a row's data when the model changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_ROW;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes ListView ask isEnabled for each row, which is how header rows are kept from
        // being tapped.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position);
    }
}
