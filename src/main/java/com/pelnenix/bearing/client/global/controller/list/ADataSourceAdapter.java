/*
 * Connects a list Model to a ListView: the count and the items are read live from the model, no
 * model means zero rows and null items, and setModel tells the list to redraw.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.widget.BaseAdapter;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.global.model.list.Model;

/**
 * A ListView adapter whose rows come from a list Model; setting a model redraws the list.
 * Subclasses make the row views.
 */
public abstract class ADataSourceAdapter extends BaseAdapter {

    private Model<?> model;

    public void setModel(@Nullable Model model) {
        this.model = model;
        notifyDataSetChanged();
    }

    @Nullable
    public Model<?> getModel() {
        return model;
    }

    @Override
    public int getCount() {
        return model == null ? 0 : model.getCount();
    }

    @Override
    public Object getItem(int position) {
        return model == null ? null : model.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay stable when rows are inserted or
        // removed.
        return position;
    }
}
