/*
 * Binds a PersonCarouselViewModel to a vertical person card: its image, title, subtext and a click
 * handler on the root layout. Every change is recorded as bits in mDirtyFlags under a lock and
 * followed by a rebind request. executeBindings then snapshots and clears those bits and updates
 * only the views whose bits are set. The view model is watched in local slot 0, so its property
 * notifications come back through onFieldChange. Clicks on the card go through mCallback51 to the
 * current view model's onClick, using the root view's context.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;

public class ViewPersonCarouselVerticalBindingImpl extends ViewPersonCarouselVerticalBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // person_text_layout is the one view located by id, and it goes to slot 4 of the array
        // filled by mapBindings.
        sViewsWithIds.put(R.id.person_text_layout, 4);
    }
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback51;

    public ViewPersonCarouselVerticalBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The five-slot array from mapBindings is handed to the private constructor, whose casts
        // expect exactly indices 0 to 4.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ViewPersonCarouselVerticalBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observed local field, the view model. Each array index is cast to the type the base
        // constructor declares, so a layout mismatch fails with ClassCastException.
        super(bindingComponent, root, 1
            , (com.pelnenix.view.RoundedLoadableImageView) bindings[1]
            , (android.widget.RelativeLayout) bindings[0]
            , (com.pelnenix.view.StyledTextView) bindings[3]
            , (android.widget.LinearLayout) bindings[4]
            , (com.pelnenix.view.StyledTextView) bindings[2]
            );
        // Tags are cleared on the views after they have been collected from the layout.
        this.personImage.setTag(null);
        this.personLayoutVertical.setTag(null);
        this.personSubtext.setTag(null);
        this.personTitle.setTag(null);
        setRootTag(root);
        // listeners
        mCallback51 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        // Placed after mCallback51 is created, because the first full pass sets that listener on
        // personLayoutVertical.
        invalidateAll();
    }

    /**
     * Bit 0x10 alone forces everything: the image, subtext and title masks and the listener check
     * all include it.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    /**
     * True from the moment a bit is set until executeBindings clears the flags.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Id 56 is routed to setViewModel; every other id is rejected with false and no change.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // viewModel
        if (56 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Moves observation in slot 0 to the new view model and sets 0x1, which every read mask
     * includes, so the image, title and subtext are all refreshed. A null view model makes the
     * next pass write null to all three.
     */
    public void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel ViewModel) {
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(56);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the only observed field; a false return means no rebind is requested.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel) object, fieldId);
        }
        return false;
    }
    /**
     * Each recognised property id sets one bit and returns true: 0 sets 0x1, 24 sets 0x2, 51 sets
     * 0x4 and 43 sets 0x8. For example, id 43 sets 0x8, which only mask 0x19 contains, so only the
     * subtext is updated. Any other id returns false.
     */
    private boolean onChangeViewModel(com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel ViewModel, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 24) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 51) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 43) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking and resetting the flags inside one lock means a change made while views are being
        // updated is kept for a later pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String imageUrl = null;
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel viewModel = mViewModel;
        java.lang.String title = null;
        java.lang.String subText = null;

        if ((dirtyFlags & 0x1fL) != 0) {


            // The view is read only if its mask matches: 0x13 for the image, 0x19 for the subtext
            // and 0x15 for the title. Each mask is that value's own bit plus 0x1 and 0x10. A null
            // view model leaves the value null.
            if ((dirtyFlags & 0x13L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.imageUrl
                        imageUrl = viewModel.getImageUrl();
                    }
            }
            if ((dirtyFlags & 0x19L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.subText
                        subText = viewModel.getSubText();
                    }
            }
            if ((dirtyFlags & 0x15L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.title
                        title = viewModel.getTitle();
                    }
            }
        }
        if ((dirtyFlags & 0x13L) != 0) {

            com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel.loadImage(this.personImage, imageUrl);
        }
        // The listener is set only on a full rebind; later partial passes leave it in place.
        if ((dirtyFlags & 0x10L) != 0) {

            this.personLayoutVertical.setOnClickListener(mCallback51);
        }
        if ((dirtyFlags & 0x19L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.personSubtext, subText);
        }
        if ((dirtyFlags & 0x15L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.personTitle, title);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModel.onClick(context)
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;

        // Using the local copy keeps the null check and the onClick call on the same object. The
        // source id goes unused because 1 is the only callback id here.
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {


            viewModel.onClick(getRoot().getContext());
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): viewModel.imageUrl
        flag 2 (0x4L): viewModel.title
        flag 3 (0x8L): viewModel.subText
        flag 4 (0x10L): null
    flag mapping end*/
}
