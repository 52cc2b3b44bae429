/*
 * Keeps the social post screen's views in step with a SocialPostActivityViewModel and sends
 * share-button clicks to it. setViewModel registers the model as observed field 0. Each property
 * change reported for it reaches onChangeViewModel, which sets one bit in mDirtyFlags and returns
 * true so the base class schedules a rebind. executeBindings then takes and clears the bits, reads
 * only the properties whose bits are set, and pushes them to the count label, edit box and share
 * button. Every read and write of mDirtyFlags is synchronized on this, because notifying threads
 * and the binding pass share it.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;

/**
 * Implements the callback Listener so the share-button OnClickListener built with id 1 can hand
 * its clicks to _internalCallbackOnClick.
 */
public class SocialPostActivityBindingImpl extends SocialPostActivityBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Only character_count_bar is found by its id, and it lands in slot 4 of the five-slot
        // bindings array; the other views are found through their layout tags.
        sViewsWithIds.put(R.id.character_count_bar, 4);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @Nullable
    private final android.view.View.OnClickListener mCallback40;

    public SocialPostActivityBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks root and fills an array of five views, which the private constructor
        // then hands out by index.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private SocialPostActivityBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observed fields; the view model, tracked as local field 0, is the
        // only one.
        super(bindingComponent, root, 1
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.TextView) bindings[1]
            , (android.widget.EditText) bindings[3]
            , (com.pelnenix.view.StyledMaterialButton) bindings[2]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the tags that mapBindings used to find these views.
        this.mboundView0.setTag(null);
        this.socialPostCharacterCount.setTag(null);
        this.socialPostEditBox.setTag(null);
        this.socialPostShareButton.setTag(null);
        // Records this binding on the root view so it can be looked up again from that view.
        setRootTag(root);
        // listeners
        mCallback40 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        // Replaces the all-ones starting value of mDirtyFlags with just the full-rebind bit, so
        // the first pass binds every view and attaches the click listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x40 is part of every mask tested in executeBindings, so it forces a full
                // rebind; it is also the only bit that attaches the share-button listener.
                mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Returns true while any bit waits, whether it was set by a model change, by
            // setViewModel or by invalidateAll.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 56 is the viewModel id. Any other id returns false so the caller knows the variable is
        // unknown. A wrong-type object fails at the cast with ClassCastException.
        if (56 == variableId) { // viewModel
            setViewModel((com.pelnenix.bearing.client.socialsharing.views.SocialPostActivityViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.pelnenix.bearing.client.socialsharing.views.SocialPostActivityViewModel ViewModel) {
        // Moves the observer from the old model to the new one, so later changes to a replaced
        // model no longer mark this binding dirty.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x1 means the whole model changed, and every read mask includes it.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(56);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Field 0 is the only observed field; any other id returns false and causes no rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((com.pelnenix.bearing.client.socialsharing.views.SocialPostActivityViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.pelnenix.bearing.client.socialsharing.views.SocialPostActivityViewModel ViewModel, int fieldId) {
        // fieldId 0 means all properties changed, so it sets the same bit as a new model and every
        // property is reread.
        if (fieldId == 0) { // all properties
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 8) { // charCount
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 9) { // charCountTextColor
            synchronized(this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 46) { // submitButtonTextColor
            synchronized(this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 44) { // submitButtonBackgroundColor
            synchronized(this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 45) { // submitButtonEnabled
            synchronized(this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshots and clears the flags under the lock, so a change that arrives mid-pass
            // sets fresh bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.socialsharing.views.SocialPostActivityViewModel viewModel = mViewModel;
        // These defaults are what the views get when the model is null: no text, a count of 0,
        // colours of 0 and a disabled button.
        java.lang.String viewModelTextGetValue = null;
        java.lang.String viewModelCharCountGetValueInt0 = null;
        boolean viewModelSubmitButtonEnabledGetValue = false;
        int viewModelSubmitButtonBackgroundColorGetValueInt0 = 0;
        int viewModelSubmitButtonTextColor = 0;
        int viewModelCharCountTextColor = 0;
        int viewModelCharCount = 0;

        // 0x7f covers all seven bits; the reads are skipped when no bit is set.
        if ((dirtyFlags & 0x7fL) != 0) {


            if (((dirtyFlags & 0x41L) != 0)) {

                    if (viewModel != null) {
                        // read viewModel.text
                        viewModelTextGetValue = viewModel.getText();
                    }
            }
            // Example: a charCount change alone sets 0x2. 0x43 & 0x2 is nonzero, so the count is
            // reread and formatted, while 0x41 & 0x2 is zero, so the edit box text is left alone.
            if (((dirtyFlags & 0x43L) != 0)) {

                    if (viewModel != null) {
                        // read viewModel.charCount
                        viewModelCharCount = viewModel.getCharCount();
                    }
                this.socialPostCharacterCount.getResources().getQuantityString(R.plurals.characters_remaining, viewModelCharCount, viewModelCharCount);
                // getQuantityString picks the plural form by the count and formats that same count
                // into it; under English rules a count of 1 picks the "one" form.
                viewModelCharCountGetValueInt0 = this.socialPostCharacterCount.getResources().getQuantityString(R.plurals.characters_remaining, viewModelCharCount, viewModelCharCount);
            }
            if (((dirtyFlags & 0x61L) != 0)) {

                    if (viewModel != null) {
                        // read viewModel.submitButtonEnabled
                        viewModelSubmitButtonEnabledGetValue = viewModel.isSubmitButtonEnabled();
                    }
            }
            if (((dirtyFlags & 0x49L) != 0)) {

                    if (viewModel != null) {
                        // read viewModel.submitButtonTextColor
                        viewModelSubmitButtonTextColor = viewModel.getSubmitButtonTextColor();
                    }
            }
            if (((dirtyFlags & 0x45L) != 0)) {

                    if (viewModel != null) {
                        // read viewModel.charCountTextColor
                        viewModelCharCountTextColor = viewModel.getCharCountTextColor();
                    }
            }
            if (((dirtyFlags & 0x51L) != 0)) {

                    if (viewModel != null) {
                        // read viewModel.submitButtonBackgroundColor
                        viewModelSubmitButtonBackgroundColorGetValueInt0 = viewModel.getSubmitButtonBackgroundColor();
                    }
            }
        }
        // The write phase uses the same masks as the reads, so a view is only touched when its
        // value was just read.
        if ((dirtyFlags & 0x43L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.socialPostCharacterCount, viewModelCharCountGetValueInt0);
        }
        if ((dirtyFlags & 0x45L) != 0) {

            com.pelnenix.bearing.client.util.DataBindingAdapters.setTextViewTextColor(this.socialPostCharacterCount, viewModelCharCountTextColor);
        }
        if ((dirtyFlags & 0x41L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.socialPostEditBox, viewModelTextGetValue);
        }
        // Only invalidateAll sets 0x40, so the listener is attached after construction or a full
        // invalidate, not on every model change.
        if ((dirtyFlags & 0x40L) != 0) {

            this.socialPostShareButton.setOnClickListener(mCallback40);
        }
        if ((dirtyFlags & 0x49L) != 0) {

            com.pelnenix.bearing.client.util.DataBindingAdapters.setTextViewTextColor(this.socialPostShareButton, viewModelSubmitButtonTextColor);
        }
        if ((dirtyFlags & 0x51L) != 0) {

            com.pelnenix.bearing.client.util.DataBindingAdapters.setTextViewBackgroundColor(this.socialPostShareButton, viewModelSubmitButtonBackgroundColorGetValueInt0);
        }
        if ((dirtyFlags & 0x61L) != 0) {

            com.pelnenix.bearing.client.util.DataBindingAdapters.setButtonEnabled(this.socialPostShareButton, viewModelSubmitButtonEnabledGetValue);
        }
    }
    /**
     * Reads mViewModel once into a local, so the null check and the call use the same reference. A
     * click with no model does nothing. sourceId is not consulted because only callback id 1
     * exists.
     */
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        com.pelnenix.bearing.client.socialsharing.views.SocialPostActivityViewModel viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;



        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {


            // The model receives the root view's context.
            viewModel.onShareButtonClicked(this.getRoot().getContext());
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): viewModel.charCount
        flag 2 (0x4L): viewModel.charCountTextColor
        flag 3 (0x8L): viewModel.submitButtonTextColor
        flag 4 (0x10L): viewModel.submitButtonBackgroundColor
        flag 5 (0x20L): viewModel.submitButtonEnabled
        flag 6 (0x40L): null
    flag mapping end*/
}
