/*
 * Keeps a more-list row in step with its MoreListItemViewModel: the title, which also serves as
 * the row's content description, an icon picked from an icon name and asset URL, and a row click.
 * The view model is observed as slot 0, onFieldChange maps its field ids to dirty bits, and
 * executeBindings reads only the values whose bits are set. Bit 0x1 means a new view model or
 * field 0, 0x2 field 51, 0x4 field 22, 0x8 field 1, and 0x10 a full rebind.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class MoreListItemBindingImpl extends MoreListItemBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = null;
    }
    @Nullable
    private final android.view.View.OnClickListener mCallback48;
    // dirty flag
    private long mDirtyFlags = -1L;

    public MoreListItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private MoreListItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 reserves slot 0 for the view model. Slot 0 is the row
        // container, slot 1 the icon and slot 2 the title.
        super(bindingComponent, root, 1
            , (android.widget.RelativeLayout) bindings[0]
            , (com.pelnenix.view.StyledTintableImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        this.listItemComplex.setTag(null);
        this.listItemIcon.setTag(null);
        this.listItemTitle.setTag(null);
        setRootTag(root);
        // listeners
        mCallback48 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x10 falls inside every mask used later (0x13, 0x1d and 0x10), so it alone
                // rebinds all views and reattaches the listener.
                mDirtyFlags = 0x10L;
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
        if (56 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel ViewModel) {
        // Registering slot 0 moves observation to this view model, so notices from the previous
        // one stop marking this binding dirty.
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
                return onChangeViewModel((com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel ViewModel, int fieldId) {
        // Field 51 gives 0x2, which lies only inside 0x13, so just the title and content
        // description refresh. Fields 22 and 1 give 0x4 and 0x8, which lie only inside 0x1d, so
        // just the icon reloads with both name and URL reread. Other ids return false.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 51) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 22) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 1) {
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
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelTitle = null;
        java.lang.String viewModelAssetUrl = null;
        java.lang.String viewModelIconName = null;
        com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel viewModel = mViewModel;

        if ((dirtyFlags & 0x1fL) != 0) {


            if ((dirtyFlags & 0x1dL) != 0) {

                    // The name and URL are read together because loadImage takes both; with a null
                    // view model, loadImage receives null for both.
                    if (viewModel != null) {
                        // read viewModel.getAssetUrl()
                        viewModelAssetUrl = viewModel.getAssetUrl();
                        // read viewModel.getIconName()
                        viewModelIconName = viewModel.getIconName();
                    }
            }
            if ((dirtyFlags & 0x13L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getTitle()
                        viewModelTitle = viewModel.getTitle();
                    }
            }
        }
        // The same title string feeds the content description (only when the SDK level is 4 or
        // higher) and the visible text.
        if ((dirtyFlags & 0x13L) != 0) {

            if(getBuildSdkInt() >= 4) {
                this.listItemComplex.setContentDescription(viewModelTitle);
            }
            this.listItemTitle.setText(viewModelTitle);
        }
        if ((dirtyFlags & 0x10L) != 0) {

            this.listItemComplex.setOnClickListener(mCallback48);
        }
        if ((dirtyFlags & 0x1dL) != 0) {

            com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel.loadImage(this.listItemIcon, viewModelIconName, viewModelAssetUrl);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // viewModel
        com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;



        // The view model is read when the click happens; if there is none the click is dropped,
        // otherwise the clicked view goes to onClick.
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {


            viewModel.onClick(callbackArg_0);
        }
    }
}
