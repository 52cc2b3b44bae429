/*
 * Keeps the guide home in step with a GuideViewModel by observing three of its observables and
 * re-applying only the parts whose bits are dirty. mDirtyFlags uses 0x1, 0x2 and 0x4 for those
 * observables, 0x8 for a new view model and 0x10 for a full rebind. onFieldChange sets the first
 * three bits, while setViewModel and invalidateAll set the last two. executeBindings reads every
 * dirty value and re-subscribes each observable slot, then applies the values to the refresh
 * spinner and the RecyclerView adapters. The included quick links binding is driven alongside:
 * invalidation, pending checks, lifecycle owner and execution all pass through to it.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;

/**
 * Binds a GuideViewModel to the guide home: the swipe-refresh spinner follows {@code loading}, the
 * card list follows {@code cards} and {@code cardChangedPositions}; the included collapsed quick links
 * are shown compact.
 */
public class NaxGuideLayoutBindingImpl extends NaxGuideLayoutBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slot 1, the toolbar, holds the quick_links_layout include, and the included binding is
        // stored in slot 2.
        sIncludes = new ViewDataBinding.IncludedLayouts(10);
        sIncludes.setIncludes(1,
            new String[] {"quick_links_layout"},
            new int[] {2},
            new int[] {com.pelnenix.bearing.R.layout.quick_links_layout});
        // Id-only views fill slots 5 to 9. Slots 0, 1, 3 and 4 are found by their binding tags.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.appbar, 5);
        sViewsWithIds.put(R.id.collapsing_toolbar, 6);
        sViewsWithIds.put(R.id.appbar_expanded_content, 7);
        sViewsWithIds.put(R.id.collapsed_content, 8);
        sViewsWithIds.put(R.id.snackbar_holder, 9);
    }
    // views
    @NonNull
    private final androidx.swiperefreshlayout.widget.SwipeRefreshLayout mboundView3;
    // variables
    // dirty flag
    private long mDirtyFlags = -1L;

    public NaxGuideLayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Ten view slots, 0 to 9.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private NaxGuideLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 3 is the number of observable slots and matches the three cases in onFieldChange.
        // bindings[3] goes both to the superclass and to mboundView3 below.
        super(bindingComponent, root, 3
            , (com.google.android.material.appbar.AppBarLayout) bindings[5]
            , (android.widget.LinearLayout) bindings[7]
            , (com.pelnenix.view.StyledLinearLayout) bindings[8]
            , (com.google.android.material.appbar.CollapsingToolbarLayout) bindings[6]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            , (com.pelnenix.bearing.databinding.QuickLinksLayoutBinding) bindings[2]
            , (androidx.appcompat.widget.Toolbar) bindings[1]
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            , (android.widget.LinearLayout) bindings[9]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[3]
            );
        this.mainContent.setTag(null);
        // Makes this binding the container of quickLinksCollapsed, so rebind requests from the
        // included binding go through this one.
        setContainedBinding(this.quickLinksCollapsed);
        this.quickLinksToolbar.setTag(null);
        this.recyclerView.setTag(null);
        this.mboundView3 = (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[3];
        this.mboundView3.setTag(null);
        setRootTag(root);
        // listeners
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is the full-rebind bit.
                mDirtyFlags = 0x10L;
        }
        // The included binding is invalidated too, so a full rebind also redoes its views.
        quickLinksCollapsed.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included binding counts as pending here, even when this binding's
        // own flags are 0.
        return quickLinksCollapsed.hasPendingBindings();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (56 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x8 alone forces all three observables to be re-read and re-registered, because each
            // of the masks 0x19, 0x1a and 0x1c contains it.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(56);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Passed on so the included binding observes with the same lifecycle owner.
        quickLinksCollapsed.setLifecycleOwner(lifecycleOwner);
    }

    /**
     * Slot 0 is viewModel.loading (0x1), slot 1 viewModel.cards (0x2), slot 2
     * viewModel.cardChangedPositions (0x4).
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
            case 1 :
            case 2 :
                // Only fieldId 0 marks the slot dirty. The bit is 1 shifted left by the slot
                // number, so a change in cards (slot 1) sets 0x2. Returning true makes
                // ViewDataBinding request a rebind.
                if (fieldId == 0) {
                    synchronized(this) {
                            mDirtyFlags |= (1L << localFieldId);
                    }
                    return true;
                }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel viewModel = mViewModel;
        androidx.databinding.ObservableBoolean viewModelLoading = null;
        androidx.databinding.ObservableField<java.util.List<com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard>> viewModelCards = null;
        androidx.databinding.ObservableField<java.util.Set<java.lang.Integer>> viewModelCardChangedPositions = null;
        boolean viewModelLoadingGet = false;
        java.util.List<com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard> viewModelCardsGet = null;
        java.util.Set<java.lang.Integer> viewModelCardChangedPositionsGet = null;

        // Mask 0x19 is loading's bit 0x1 plus 0x8 and 0x10. Example: if only loading changed, the
        // flags are 0x1. 0x1 & 0x19 is nonzero, but 0x1 & 0x1a and 0x1 & 0x1c are 0, so cards and
        // changed positions are left alone.
        if ((dirtyFlags & 0x19L) != 0) {
                if (viewModel != null) {
                    // read viewModel.loading
                    viewModelLoading = viewModel.getLoading();
                }
                // Moves slot 0's listener to the current loading observable. With a null view
                // model this passes null, the slot stops listening, and viewModelLoadingGet stays
                // false.
                updateRegistration(0, viewModelLoading);
                if (viewModelLoading != null) {
                    viewModelLoadingGet = viewModelLoading.get();
                }
        }
        if ((dirtyFlags & 0x1aL) != 0) {
                if (viewModel != null) {
                    // read viewModel.cards
                    viewModelCards = viewModel.getCards();
                }
                // Slot 1 now follows the current cards field. A null view model leaves the list
                // value null.
                updateRegistration(1, viewModelCards);
                if (viewModelCards != null) {
                    viewModelCardsGet = viewModelCards.get();
                }
        }
        if ((dirtyFlags & 0x1cL) != 0) {
                if (viewModel != null) {
                    // read viewModel.cardChangedPositions
                    viewModelCardChangedPositions = viewModel.getCardChangedPositions();
                }
                updateRegistration(2, viewModelCardChangedPositions);
                if (viewModelCardChangedPositions != null) {
                    viewModelCardChangedPositionsGet = viewModelCardChangedPositions.get();
                }
        }
        // batch finished
        if ((dirtyFlags & 0x19L) != 0) {
            // With no view model, viewModelLoadingGet is still false here, so the spinner is
            // stopped.
            this.mboundView3.setRefreshing(viewModelLoadingGet);
        }
        if ((dirtyFlags & 0x1aL) != 0) {
            // setRecyclerViewData runs before setRecyclerViewChangedPositions in the same pass, so
            // when both bits are dirty the new list is passed first.
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setRecyclerViewData(this.recyclerView, viewModelCardsGet);
        }
        if ((dirtyFlags & 0x1cL) != 0) {
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setRecyclerViewChangedPositions(this.recyclerView, viewModelCardChangedPositionsGet);
        }
        if ((dirtyFlags & 0x10L) != 0) {
            // Set only on a full rebind, because the compact flag does not depend on the view
            // model.
            this.quickLinksCollapsed.setCompact(true);
        }
        // Runs the included binding's pending bindings on every pass, after this binding's own.
        executeBindingsOn(quickLinksCollapsed);
    }
}
