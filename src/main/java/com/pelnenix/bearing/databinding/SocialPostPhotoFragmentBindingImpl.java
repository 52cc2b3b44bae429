/*
 * Binds the photo picker's views to a SocialPostPhotoFragmentViewModel and sends two clicks to a
 * SocialPostPhotoFragment handler object. The view model is the only observed object: its property
 * changes set bits in mDirtyFlags through onChangeViewModel. executeBindings later applies just
 * the flagged properties to the add-photo box, the photo card and the selected image. The click
 * callbacks read mHandlers when a click happens, so swapping handlers changes no view. mDirtyFlags
 * is shared by notifiers and the binding pass and is only touched under the lock on this.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SocialPostPhotoFragmentBindingImpl extends SocialPostPhotoFragmentBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // With no id table, all five views are found through their layout tags.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    @NonNull
    private final android.widget.ImageView mboundView4;
    /**
     * Callback ids 1 and 2 pick the branch taken in _internalCallbackOnClick.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback49;
    @Nullable
    private final android.view.View.OnClickListener mCallback50;

    public SocialPostPhotoFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private SocialPostPhotoFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observed field: the view model, as local field 0.
        super(bindingComponent, root, 1
            , (android.widget.LinearLayout) bindings[1]
            , (androidx.cardview.widget.CardView) bindings[2]
            , (android.widget.ImageView) bindings[3]
            );
        this.addPhotoBox.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView4 = (android.widget.ImageView) bindings[4];
        this.mboundView4.setTag(null);
        this.photoContainer.setTag(null);
        this.selectedPhoto.setTag(null);
        setRootTag(root);
        // listeners
        mCallback49 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        mCallback50 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 2);
        // Leaves only the full-rebind bit set, so the first pass sets every view and attaches both
        // listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x20 is part of every mask in executeBindings and is the only bit that attaches
                // the click listeners.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 17 is the handlers id and 56 the viewModel id; any other id returns false.
        if (17 == variableId) { // handlers
            setHandlers((com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragment) variable);
        }
        else if (56 == variableId) { // viewModel
            setViewModel((com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragmentViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setHandlers(@Nullable com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragment Handlers) {
        // Handlers are not registered for change events. Bit 0x2 appears in no executeBindings
        // mask, so setting handlers only requests a pass that changes no view.
        this.mHandlers = Handlers;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(17);
        super.requestRebind();
    }
    public void setViewModel(@Nullable com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragmentViewModel ViewModel) {
        // Moves the observer to the new model so a replaced model no longer marks this binding
        // dirty.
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
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragmentViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragmentViewModel ViewModel, int fieldId) {
        // fieldId 0 means all properties changed and sets the same bit as a new model.
        if (fieldId == 0) { // all properties
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 37) { // photoBoxVisibility
            synchronized(this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 25) { // imageVisibility
            synchronized(this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 49) { // thumbnail
            synchronized(this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Snapshots and clears the flags under the lock so changes during the pass set bits for
        // the next pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragmentViewModel viewModel = mViewModel;
        // 0 is View.VISIBLE, so with a null model both the add-photo box and the photo card stay
        // visible and the thumbnail is null.
        int viewModelPhotoBoxVisibility = 0;
        android.graphics.Bitmap viewModelThumbnail = null;
        int viewModelImageVisibility = 0;

        // 0x3d is every bit except 0x2, the handlers bit.
        if ((dirtyFlags & 0x3dL) != 0) {


            // Example: a photoBoxVisibility change alone sets 0x4. 0x25 matches it, while 0x31 and
            // 0x29 do not, so only the add-photo box visibility is reread and applied.
            if (((dirtyFlags & 0x25L) != 0)) {

                    if (viewModel != null) {
                        // read viewModel.photoBoxVisibility
                        viewModelPhotoBoxVisibility = viewModel.getPhotoBoxVisibility();
                    }
            }
            if (((dirtyFlags & 0x31L) != 0)) {

                    if (viewModel != null) {
                        // read viewModel.thumbnail
                        viewModelThumbnail = viewModel.getThumbnail();
                    }
            }
            if (((dirtyFlags & 0x29L) != 0)) {

                    if (viewModel != null) {
                        // read viewModel.imageVisibility
                        viewModelImageVisibility = viewModel.getImageVisibility();
                    }
            }
        }
        if ((dirtyFlags & 0x25L) != 0) {

            this.addPhotoBox.setVisibility(viewModelPhotoBoxVisibility);
        }
        // Listeners are attached only on a full rebind, not on each model change.
        if ((dirtyFlags & 0x20L) != 0) {

            this.addPhotoBox.setOnClickListener(mCallback49);
            this.mboundView4.setOnClickListener(mCallback50);
        }
        if ((dirtyFlags & 0x29L) != 0) {

            this.photoContainer.setVisibility(viewModelImageVisibility);
        }
        if ((dirtyFlags & 0x31L) != 0) {

            com.pelnenix.bearing.client.util.DataBindingAdapters.setImageBitmap(this.selectedPhoto, viewModelThumbnail);
        }
    }
    /**
     * sourceId 1 is the add-photo box and calls onAddPhotoClicked; sourceId 2 is the image in slot
     * 4 and calls onRemovePhotoClicked. Each branch reads mHandlers once and ignores the click
     * when it is null.
     */
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragment handlers = mHandlers;
                // handlers != null
                boolean handlersJavaLangObjectNull = false;



                handlersJavaLangObjectNull = (handlers) != (null);
                if (handlersJavaLangObjectNull) {


                    handlers.onAddPhotoClicked();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragment handlers = mHandlers;
                // handlers != null
                boolean handlersJavaLangObjectNull = false;



                handlersJavaLangObjectNull = (handlers) != (null);
                if (handlersJavaLangObjectNull) {


                    handlers.onRemovePhotoClicked();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): handlers
        flag 2 (0x4L): viewModel.photoBoxVisibility
        flag 3 (0x8L): viewModel.imageVisibility
        flag 4 (0x10L): viewModel.thumbnail
        flag 5 (0x20L): null
    flag mapping end*/
}
