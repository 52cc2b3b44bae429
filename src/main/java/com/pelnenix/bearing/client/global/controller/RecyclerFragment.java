/*
 * Gives subclasses a RecyclerView and an optional progress view taken from their own layout. Both
 * views are looked up once in onCreateView and held until onDestroyView, so the getters and
 * setLoading reach them only while the view exists. A subclass that overrides onCreateView must
 * call through to this one to keep them.
 */
package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;

/**
 * Base of the fragments showing one RecyclerView. onCreateView inflates getContentId(), finds the
 * RecyclerView (R.id.recycler_list unless getRecyclerViewId() names another) and gives it a
 * vertical LinearLayoutManager when the layout set none. A view R.id.progress_indicator, when the
 * layout has one, is shown while setLoading(true).
 */
public abstract class RecyclerFragment extends Fragment {

    /**
     * Null when the layout's view with that id is missing or is not a RecyclerView.
     */
    private RecyclerView recyclerView;
    private View progressIndicator;

    /** The layout of the fragment. */
    @LayoutRes
    protected abstract int getContentId();

    /** The id of the RecyclerView in the layout. */
    protected int getRecyclerViewId() {
        return R.id.recycler_list;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getContentId(), container, false);
        View list = view.findViewById(getRecyclerViewId());
        // A missing id, or a view of another type, leaves recyclerView null instead of throwing.
        if (list instanceof RecyclerView) {
            recyclerView = (RecyclerView) list;
            // A layout manager set in the layout XML is kept; only a list without one gets the
            // vertical default.
            if (recyclerView.getLayoutManager() == null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
            }
        }
        // Optional: layouts without this id get null, and setLoading then does nothing.
        progressIndicator = view.findViewById(R.id.progress_indicator);
        return view;
    }

    /** The fragment's list, or null before onCreateView and after onDestroyView. */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /** The layout's progress indicator (R.id.progress_indicator), or null when it has none. */
    @Nullable
    public View getProgressBar() {
        return progressIndicator;
    }

    /** Shows or hides the layout's progress indicator. */
    protected void setLoading(boolean isLoading) {
        if (progressIndicator != null) {
            progressIndicator.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references keeps a fragment on the back stack from holding its
        // destroyed views; the next onCreateView finds them again.
        recyclerView = null;
        progressIndicator = null;
    }
}
