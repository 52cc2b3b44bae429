/*
 * Registered on an ObservableList, this callback turns each list change into the matching
 * RecyclerView.Adapter notify call, passing positions and counts through unchanged. Every callback
 * reads the weak reference again; once the adapter has been collected the calls do nothing, though
 * the callback stays registered until the list removes it.
 */
package com.pelnenix.util.databinding;

import androidx.databinding.ObservableList;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

/**
 * Forwards changes of an ObservableList to the matching RecyclerView.Adapter notifications. The
 * adapter is held weakly, so a list outliving its adapter does not keep it alive.
 */
public class ObservableListRecyclerAdapterOnChangedListener<T> extends ObservableList.OnListChangedCallback<ObservableList<T>> {
    private final WeakReference<RecyclerView.Adapter<?>> adapterReference;

    public ObservableListRecyclerAdapterOnChangedListener(RecyclerView.Adapter<?> adapter) {
        this.adapterReference = new WeakReference<>(adapter);
    }

    @Override
    public void onChanged(ObservableList<T> sender) {
        RecyclerView.Adapter<?> adapter = adapterReference.get();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemRangeChanged(ObservableList<T> sender, int positionStart, int itemCount) {
        RecyclerView.Adapter<?> adapter = adapterReference.get();
        if (adapter != null) {
            adapter.notifyItemRangeChanged(positionStart, itemCount);
        }
    }

    @Override
    public void onItemRangeInserted(ObservableList<T> sender, int positionStart, int itemCount) {
        RecyclerView.Adapter<?> adapter = adapterReference.get();
        if (adapter != null) {
            adapter.notifyItemRangeInserted(positionStart, itemCount);
        }
    }

    @Override
    public void onItemRangeMoved(ObservableList<T> sender, int fromPosition, int toPosition, int itemCount) {
        RecyclerView.Adapter<?> adapter = adapterReference.get();
        if (adapter != null) {
            // notifyItemMoved moves a single item, so a block of several moved items falls back to
            // a full refresh; one item from 2 to 5 becomes notifyItemMoved(2, 5).
            if (itemCount == 1) {
                adapter.notifyItemMoved(fromPosition, toPosition);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemRangeRemoved(ObservableList<T> sender, int positionStart, int itemCount) {
        RecyclerView.Adapter<?> adapter = adapterReference.get();
        if (adapter != null) {
            adapter.notifyItemRangeRemoved(positionStart, itemCount);
        }
    }
}
