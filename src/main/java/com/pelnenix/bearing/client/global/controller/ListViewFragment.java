/*
 * Fixes the content layout of every list fragment built on it to R.layout.view_list, so subclasses
 * supply only their list logic.
 */
package com.pelnenix.bearing.client.global.controller;

import com.pelnenix.bearing.R;

/**
 * A list fragment in the plain list layout (R.layout.view_list: the list and its empty text).
 */
public abstract class ListViewFragment extends ABaseListViewFragment {

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_list;
    }
}
