/*
 * Binds a PersonCarouselViewModel to a horizontal person row: the image, the title and subtext
 * views, and a click handler on the row layout. Setters and property-change callbacks only set
 * bits in mDirtyFlags under a lock and then request a rebind. executeBindings later takes and
 * clears those bits in one step and pushes only the affected values to the views. The view model
 * is observed in local slot 0, so its property changes arrive through onFieldChange. Row clicks go
 * through a single callback object that forwards to the current view model's onClick with the root
 * view's context.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;

public class ViewPersonCarouselHorizontalBindingImpl extends ViewPersonCarouselHorizontalBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        // Only the text container is found by resource id, and it is placed at index 4 of the
        // five-slot array that mapBindings fills.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.person_text_layout, 4);
    }
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback43;

    /**
     * Maps the views under root into a five-element array and passes it to the private
     * constructor; the count 5 must cover every index cast below.
     */
    public ViewPersonCarouselHorizontalBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ViewPersonCarouselHorizontalBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observed local fields, matching the single view model slot used
        // in setViewModel. Indices 0 to 4 are cast to the view types the base class expects, so a
        // mismatched index would throw ClassCastException.
        super(bindingComponent, root, 1
            , (com.pelnenix.view.RoundedLoadableImageView) bindings[1]
            , (android.widget.RelativeLayout) bindings[0]
            , (com.pelnenix.view.StyledTextView) bindings[3]
            , (android.widget.LinearLayout) bindings[4]
            , (com.pelnenix.view.StyledTextView) bindings[2]
            );
        // The views' tags are cleared once the views have been taken from the layout.
        this.personImage.setTag(null);
        this.personLayoutHorizontal.setTag(null);
        this.personSubtext.setTag(null);
        this.personTitle.setTag(null);
        setRootTag(root);
        // listeners
        mCallback43 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        // This must run after mCallback43 is assigned, because the full bind it schedules attaches
        // that listener to the row.
        invalidateAll();
    }

    /**
     * Setting only bit 0x10 is enough for a full rebind, because every mask tested in
     * executeBindings includes 0x10, so all three values are re-read and the listener is
     * reattached. It assigns rather than ORs, which is harmless because 0x10 already covers every
     * other bit.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    /**
     * Returns true after any setter or property change until executeBindings next zeroes the
     * flags.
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
     * Only variable id 56, the view model, is accepted; any other id returns false and changes
     * nothing. A value of the wrong type throws ClassCastException at the cast.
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
     * Moves the observation in slot 0 to the new view model, marks bit 0x1 and schedules a rebind.
     * Because every read mask includes 0x1, all three values are re-read. Null is accepted, and
     * the next pass then writes null for the image and both texts.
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
        // Only local field 0, the view model, is observed. Any other slot returns false, which
        // tells the base class that no rebind is needed.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel) object, fieldId);
        }
        return false;
    }
    /**
     * Maps a property id to one dirty bit: 0 (the whole object) to 0x1, 24 to 0x2, 51 to 0x4 and
     * 43 to 0x8, and returns true so that a rebind is requested. For example, id 24 sets 0x2,
     * which only mask 0x13 tests, so only the image is reloaded. Unknown ids return false.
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
        // Copies and zeroes the flags under the lock, so a change that arrives during this pass
        // sets fresh bits and causes another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String imageUrl = null;
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel viewModel = mViewModel;
        java.lang.String title = null;
        java.lang.String subText = null;

        // 0x1f is the union of all five bits in use.
        if ((dirtyFlags & 0x1fL) != 0) {


            // Mask 0x13 combines the view-model, imageUrl and full-rebind bits; 0x19 and 0x15 do
            // the same for subtext and title. With a null view model the values stay null but are
            // still written.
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
        // The listener is attached only on a full rebind; it is one fixed object, so later passes
        // have no reason to set it again.
        if ((dirtyFlags & 0x10L) != 0) {

            this.personLayoutHorizontal.setOnClickListener(mCallback43);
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

        // The view model was read once into a local, so the null check and the call use the same
        // reference even if setViewModel runs in between. sourceId is not checked, since this
        // class creates only callback 1.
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
