/*
 * Overrides isEmpty, which ListView uses to switch its empty view on and off, so that a null
 * model, or one in the needsReload or loading state, reports non-empty.
 */
package com.pelnenix.bearing.client.global.controller.list;

import com.pelnenix.bearing.client.global.model.list.Model;

/**
 * A data source adapter that does not count as empty while its model is still to be loaded or
 * loading, so the list's empty view only shows once a load has ended with no rows.
 */
public abstract class AListWithPendingViewAdapter extends ADataSourceAdapter {

    public AListWithPendingViewAdapter() {
        super();
    }

    /** True while the model's rows are not there yet. */
    public boolean isPending() {
        Model<?> model = getModel();
        return model == null
                || model.getState() == Model.ModelState.needsReload
                || model.getState() == Model.ModelState.loading;
    }

    @Override
    public boolean isEmpty() {
        // Example: a loading model with zero rows is pending, so isEmpty is false; once it has
        // loaded with zero rows, isEmpty becomes true.
        return !isPending() && super.isEmpty();
    }
}
