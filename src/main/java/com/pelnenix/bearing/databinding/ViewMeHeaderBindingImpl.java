/*
 * Binds a MeHeaderViewModel to the four header views: the toolbar, the avatar, the title and the
 * sub text. Setting the view model registers it as observed field 0, and any change to it sets
 * dirty bit 0x1. invalidateAll sets bit 0x2. executeBindings takes and clears these bits under the
 * lock, then copies the avatar, title and sub text into the views. The view model must be set
 * through setViewModel or setVariable so that its changes reach onFieldChange.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;

/**
 * Header toolbar of the Me tab: the user's avatar, name and a line under it from a MeHeaderViewModel.
 */
public class ViewMeHeaderBindingImpl extends ViewMeHeaderBinding {

    /**
     * No included layouts, so mapBindings has nothing to resolve besides the layout's own views.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Null means no views are looked up by id; all four bound views are found through their
     * binding tags.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = null;
    }
    // views
    // variables
    // dirty flag
    private long mDirtyFlags = -1L;

    public ViewMeHeaderBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings collects the four tagged views into an array; the indexes 0 to 3 are the
        // order the private constructor casts them in.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ViewMeHeaderBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observed local fields; only the view model, at field 0, is
        // watched.
        super(bindingComponent, root, 1
            , (com.pelnenix.view.StyledToolbar) bindings[0]
            , (com.pelnenix.view.RoundedLoadableImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            );
        // The binding tags are cleared once the views are mapped, so they are not left on the
        // views.
        this.ccUserToolbar.setTag(null);
        this.meHeaderAvatar.setTag(null);
        this.meHeaderTitle.setTag(null);
        this.meHeaderSubText.setTag(null);
        setRootTag(root);
        // listeners
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 stands for "everything". It is enough for a rebind because
                // executeBindings tests 0x3, which covers both bits.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any dirty bit still set means executeBindings has not yet consumed a change.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 56 is the id of the viewModel variable; any other id is refused by returning false.
        if (56 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.me.viewmodel.MeHeaderViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.me.viewmodel.MeHeaderViewModel ViewModel) {
        // Registering under field 0 makes property changes of this view model call onFieldChange
        // with localFieldId 0; a new model replaces the old registration.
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
        // Only field 0 exists; any property change of the view model marks bit 0x1 and returns
        // true to request a rebind.
        switch (localFieldId) {
            case 0 :
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are read and cleared together under the lock, so a change that arrives
            // during binding sets fresh bits and triggers another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.eventguide.me.viewmodel.MeHeaderViewModel viewModel = mViewModel;

        // For example, flags 0x2 after invalidateAll or 0x1 after setViewModel both pass, because
        // 0x2 & 0x3 and 0x1 & 0x3 are nonzero.
        if ((dirtyFlags & 0x3L) != 0) {
            // With a null view model the views keep whatever they showed before.
            if (viewModel != null) {
                java.lang.String userIconUrl = viewModel.getUserIconUrl();
                // A null or empty icon URL shows the default round avatar instead of loading an
                // image.
                if (android.text.TextUtils.isEmpty(userIconUrl)) {
                    this.meHeaderAvatar.setImageResource(R.drawable.default_avatar_round);
                } else {
                    com.pelnenix.bearing.client.util.ImageLoader.loadAvatarIntoRoundedImageView(userIconUrl, this.meHeaderAvatar);
                }
                androidx.databinding.adapters.TextViewBindingAdapter.setText(this.meHeaderTitle, viewModel.getTitle());
                androidx.databinding.adapters.TextViewBindingAdapter.setText(this.meHeaderSubText, viewModel.getSubText());
                // An empty sub text hides its view with GONE, so it takes no space under the
                // title.
                this.meHeaderSubText.setVisibility(android.text.TextUtils.isEmpty(viewModel.getSubText()) ? View.GONE : View.VISIBLE);
            }
        }
    }
}
