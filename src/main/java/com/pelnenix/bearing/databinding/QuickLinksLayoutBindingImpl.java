/*
 * Binds a LinearLayout holding four included quick link item layouts to a quick links view model
 * and a compact flag. executeBindings reads items 0 to 3 from the view model's getData, hands each
 * one to the matching included binding, and hides that link's root when the item is null; the
 * compact flag goes to all four links. One long, mDirtyFlags, records what changed. Setters and
 * onFieldChange set its bits under this object's lock, and executeBindings takes and clears them
 * before choosing which blocks to run. Invalidation, lifecycle owner and pending-binding checks
 * are passed on to the four included bindings.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class QuickLinksLayoutBindingImpl extends QuickLinksLayoutBinding  {

    /**
     * Slot 0, the root LinearLayout, contains four quick_link_item layouts whose bindings land in
     * slots 1 to 4 of the five-slot array that mapBindings fills.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Null, so no further views are collected by id and the bindings array holds only the root and
     * the four includes.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(5);
        sIncludes.setIncludes(0, 
            new String[] {"quick_link_item", "quick_link_item", "quick_link_item", "quick_link_item"},
            new int[] {1, 2, 3, 4},
            new int[] {com.pelnenix.bearing.R.layout.quick_link_item, com.pelnenix.bearing.R.layout.quick_link_item, 
            com.pelnenix.bearing.R.layout.quick_link_item, com.pelnenix.bearing.R.layout.quick_link_item});
        sViewsWithIds = null;
    }
    /**
     * Bits 0x20, 0x1, 0x40 and 0x4 are changes in quickLink1 to quickLink4, and 0x80, 0x2, 0x8 and
     * 0x10 are changes in view model items 0 to 3. 0x100 is the view model, 0x200 is compact and
     * 0x400 is full invalidation. It starts with every bit set, but the constructor's
     * invalidateAll replaces that with 0x400.
     */
    private long mDirtyFlags = -1L;

    public QuickLinksLayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private QuickLinksLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 9 is the number of observed local fields, matching ids 0 to 8 handled in onFieldChange.
        super(bindingComponent, root, 9
            , (com.pelnenix.bearing.databinding.QuickLinkItemBinding) bindings[1]
            , (com.pelnenix.bearing.databinding.QuickLinkItemBinding) bindings[2]
            , (com.pelnenix.bearing.databinding.QuickLinkItemBinding) bindings[3]
            , (com.pelnenix.bearing.databinding.QuickLinkItemBinding) bindings[4]
            , (android.widget.LinearLayout) bindings[0]
            );
        // Ties each included binding to this one, so this binding drives their rebinds.
        setContainedBinding(this.quickLink1);
        setContainedBinding(this.quickLink2);
        setContainedBinding(this.quickLink3);
        setContainedBinding(this.quickLink4);
        // Clears the layout's tag once it has been mapped; setRootTag then attaches this binding
        // to the root view.
        this.quickLinks.setTag(null);
        setRootTag(root);
        // Marks everything dirty and schedules the first bind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, because 0x400 alone is in every mask tested in
                // executeBindings (0x59a, 0x600 and the four per-item masks), so all blocks run
                // and older bits add nothing.
                mDirtyFlags = 0x400L;
        }
        // Included bindings keep their own dirty state, so each is invalidated as well.
        quickLink1.invalidateAll();
        quickLink2.invalidateAll();
        quickLink3.invalidateAll();
        quickLink4.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Checks its own flags first; any included binding with pending work also counts, so
            // the answer covers all five bindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (quickLink1.hasPendingBindings()) {
            return true;
        }
        if (quickLink2.hasPendingBindings()) {
            return true;
        }
        if (quickLink3.hasPendingBindings()) {
            return true;
        }
        if (quickLink4.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only ids 56 and 11 are accepted; any other id returns false and changes nothing.
        if (56 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.guide.viewmodel.QuickLinksViewModel) variable);
        }
        else if (11 == variableId) {
            // The Boolean is unboxed into setCompact(boolean), so the value must be non-null.
            setCompact((java.lang.Boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.guide.viewmodel.QuickLinksViewModel ViewModel) {
        // Registers the new view model as observed local field 8, replacing any earlier one, so
        // its change notifications reach onChangeViewModel.
        updateRegistration(8, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Each per-item mask includes 0x100, so a new view model re-reads all four items.
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(56);
        super.requestRebind();
    }
    @Override
    public void setCompact(boolean Compact) {
        this.mCompact = Compact;
        synchronized(this) {
            // 0x200 is only in the 0x600 mask. A compact change alone therefore updates the four
            // links' compact flag and leaves their visibility and item view models as they were.
            mDirtyFlags |= 0x200L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // The included bindings get the same owner, so all five follow one lifecycle.
        super.setLifecycleOwner(lifecycleOwner);
        quickLink1.setLifecycleOwner(lifecycleOwner);
        quickLink2.setLifecycleOwner(lifecycleOwner);
        quickLink3.setLifecycleOwner(lifecycleOwner);
        quickLink4.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Routes a change by local field id to the handler that owns its dirty bit. Ids 5, 0, 6
        // and 2 are quickLink1 to quickLink4, and ids 7, 1, 3 and 4 are items 0 to 3, matching the
        // updateRegistration calls in executeBindings; unknown ids return false.
        switch (localFieldId) {
            case 0 :
                return onChangeQuickLink2((com.pelnenix.bearing.databinding.QuickLinkItemBinding) object, fieldId);
            case 1 :
                return onChangeViewModelGetDataInt1((com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel) object, fieldId);
            case 2 :
                return onChangeQuickLink4((com.pelnenix.bearing.databinding.QuickLinkItemBinding) object, fieldId);
            case 3 :
                return onChangeViewModelGetDataInt2((com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel) object, fieldId);
            case 4 :
                return onChangeViewModelGetDataInt3((com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel) object, fieldId);
            case 5 :
                return onChangeQuickLink1((com.pelnenix.bearing.databinding.QuickLinkItemBinding) object, fieldId);
            case 6 :
                return onChangeQuickLink3((com.pelnenix.bearing.databinding.QuickLinkItemBinding) object, fieldId);
            case 7 :
                return onChangeViewModelGetDataInt0((com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel) object, fieldId);
            case 8 :
                return onChangeViewModel((com.pelnenix.bearing.client.eventguide.guide.viewmodel.QuickLinksViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeQuickLink2(com.pelnenix.bearing.databinding.QuickLinkItemBinding QuickLink2, int fieldId) {
        // Like every handler here, only field id 0 marks the binding dirty and returns true; any
        // other property id returns false.
        if (fieldId == 0) {
            synchronized(this) {
                    // The bits for included bindings (0x1, 0x4, 0x20, 0x40) appear in none of
                    // executeBindings' masks. Such a change makes hasPendingBindings true and
                    // leads to a pass that only runs executeBindingsOn on the links.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelGetDataInt1(com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel ViewModelGetDataInt1, int fieldId) {
        // Item 1 changed, so 0x2 re-runs the 0x502 block, which reads getData(1) again and rebinds
        // quickLink2 alone.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeQuickLink4(com.pelnenix.bearing.databinding.QuickLinkItemBinding QuickLink4, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelGetDataInt2(com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel ViewModelGetDataInt2, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelGetDataInt3(com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel ViewModelGetDataInt3, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeQuickLink1(com.pelnenix.bearing.databinding.QuickLinkItemBinding QuickLink1, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeQuickLink3(com.pelnenix.bearing.databinding.QuickLinkItemBinding QuickLink3, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelGetDataInt0(com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel ViewModelGetDataInt0, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModel(com.pelnenix.bearing.client.eventguide.guide.viewmodel.QuickLinksViewModel ViewModel, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    // This is the same bit setViewModel sets, so a notification from the view
                    // model re-reads all four items.
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and clearing the flags in one locked step means a change that arrives during
            // this pass sets fresh bits for another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Each field is read once, so the whole pass works from one view model and one compact
        // value.
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.QuickLinksViewModel viewModel = mViewModel;
        boolean compact = mCompact;
        com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel viewModelGetData0 = null;
        com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel viewModelGetData1 = null;
        com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel viewModelGetData2 = null;
        com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel viewModelGetData3 = null;
        int viewModelGetData0Visibility = 0;
        int viewModelGetData1Visibility = 0;
        int viewModelGetData2Visibility = 0;
        int viewModelGetData3Visibility = 0;

        // a quick link without data is hidden
        if ((dirtyFlags & 0x59aL) != 0) {

            // For example, after a change in item 1 the flags are 0x2: 0x2 & 0x59a and 0x2 & 0x502
            // are nonzero, while 0x2 & 0x508, 0x510 and 0x580 are zero. So only getData(1) is read
            // and only quickLink2 is updated.
            if ((dirtyFlags & 0x502L) != 0) {
                // With no view model the item stays null, so its link is hidden and given a null
                // view model.
                if (viewModel != null) {
                    // read viewModel.getData(1)
                    viewModelGetData1 = viewModel.getData(1);
                }
                // Moves the local field 1 observer to the item just read, so a replaced item's
                // notifications no longer reach this binding.
                updateRegistration(1, viewModelGetData1);
                if (viewModelGetData1 != null) {
                        dirtyFlags |= 0x1000L;
                }
                else {
                        dirtyFlags |= 0x800L;
                }
                // A null item gives GONE and any non-null item gives VISIBLE.
                viewModelGetData1Visibility = ((viewModelGetData1 != null) ? (View.VISIBLE) : (View.GONE));
            }

            if ((dirtyFlags & 0x508L) != 0) {
                if (viewModel != null) {
                    // read viewModel.getData(2)
                    viewModelGetData2 = viewModel.getData(2);
                }
                updateRegistration(3, viewModelGetData2);
                if (viewModelGetData2 != null) {
                        dirtyFlags |= 0x4000L;
                }
                else {
                        dirtyFlags |= 0x2000L;
                }
                viewModelGetData2Visibility = ((viewModelGetData2 != null) ? (View.VISIBLE) : (View.GONE));
            }

            if ((dirtyFlags & 0x510L) != 0) {
                if (viewModel != null) {
                    // read viewModel.getData(3)
                    viewModelGetData3 = viewModel.getData(3);
                }
                updateRegistration(4, viewModelGetData3);
                if (viewModelGetData3 != null) {
                        dirtyFlags |= 0x10000L;
                }
                else {
                        dirtyFlags |= 0x8000L;
                }
                viewModelGetData3Visibility = ((viewModelGetData3 != null) ? (View.VISIBLE) : (View.GONE));
            }

            // Item 0 feeds quickLink1, so each data index is one less than its link number.
            if ((dirtyFlags & 0x580L) != 0) {
                if (viewModel != null) {
                    // read viewModel.getData(0)
                    viewModelGetData0 = viewModel.getData(0);
                }
                updateRegistration(7, viewModelGetData0);
                if (viewModelGetData0 != null) {
                        dirtyFlags |= 0x40000L;
                }
                else {
                        dirtyFlags |= 0x20000L;
                }
                viewModelGetData0Visibility = ((viewModelGetData0 != null) ? (View.VISIBLE) : (View.GONE));
            }
        }
        // Runs on full invalidation or a compact change.
        if ((dirtyFlags & 0x600L) != 0) {
            this.quickLink1.setCompact(compact);
            this.quickLink2.setCompact(compact);
            this.quickLink3.setCompact(compact);
            this.quickLink4.setCompact(compact);
        }
        // Each block below uses the same mask that computed its values, and those masks lie inside
        // 0x59a, so the locals always hold what was just read.
        if ((dirtyFlags & 0x580L) != 0) {
            this.quickLink1.getRoot().setVisibility(viewModelGetData0Visibility);
            this.quickLink1.setViewModel(viewModelGetData0);
        }
        if ((dirtyFlags & 0x502L) != 0) {
            this.quickLink2.getRoot().setVisibility(viewModelGetData1Visibility);
            this.quickLink2.setViewModel(viewModelGetData1);
        }
        if ((dirtyFlags & 0x508L) != 0) {
            this.quickLink3.getRoot().setVisibility(viewModelGetData2Visibility);
            this.quickLink3.setViewModel(viewModelGetData2);
        }
        if ((dirtyFlags & 0x510L) != 0) {
            this.quickLink4.getRoot().setVisibility(viewModelGetData3Visibility);
            this.quickLink4.setViewModel(viewModelGetData3);
        }
        // Runs the included bindings in this same pass, so their views show the values just set.
        executeBindingsOn(quickLink1);
        executeBindingsOn(quickLink2);
        executeBindingsOn(quickLink3);
        executeBindingsOn(quickLink4);
    }
}
