/*
 * Shows a PersonViewModel on the vertical person card, writing the same fields in the same way as
 * the base person card. setViewModel stores the model, sets bit 0x1 and requests a rebind;
 * executeBindings then takes and clears the bits, fills the avatar and texts, and on a full rebind
 * (bit 0x2) attaches the container's click listener. Clicks reach _internalCallbackOnClick through
 * mCallback1 and are passed to the model current at that moment.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;

/**
 * Binds the variables of guide_card_person_vertical to its views.
 */
public class GuideCardPersonVerticalBindingImpl extends GuideCardPersonVerticalBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    /**
     * Neither included layouts nor id-only views exist here, so mapBindings gathers only the five
     * bound views.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = null;
    }
    // views
    // variables
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    // dirty flag
    private long mDirtyFlags = -1L;

    public GuideCardPersonVerticalBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings returns 5 views in the order used below: container, image, name, title,
        // organization.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private GuideCardPersonVerticalBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[0]
            , (com.pelnenix.view.RoundedLoadableImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            );
        // Removes the layout tags from the found views; setRootTag then tags the root with this
        // binding so a later bind on the same view returns it.
        this.personItem.setTag(null);
        this.personImage.setTag(null);
        this.personName.setTag(null);
        this.personTitle.setTag(null);
        this.personOrganization.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        // Placed after mCallback1 is built, because the rebind it schedules attaches that
        // listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites any pending 0x1 bit, which is harmless because the 0x2 bit also
                // passes the 0x3 test and rebinds every view.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Nonzero means pending, including the starting -1.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Accepts only id 56; other ids return false untouched, and a value that is not a
        // PersonViewModel fails the cast.
        if (56 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonViewModel ViewModel) {
        // Stored first, so the rebind requested below reads the new model.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Informs observers of this binding that variable 56 changed.
        notifyPropertyChanged(56);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no observable fields registered, this never asks for a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and reset happen under the lock, so a model set mid-pass leaves a bit
            // behind and gets its own pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonViewModel viewModel = mViewModel;

        // Example: construction plus one setViewModel gives 0x2|0x1 = 0x3 and binds texts and
        // listener; each later setViewModel gives 0x1 and rewrites only the texts and image.
        if ((dirtyFlags & 0x3L) != 0) {
            // With a null model the views are not touched and keep the previous person's content.
            if (viewModel != null) {
                java.lang.String imageUrl = viewModel.getImageUrl();
                // A null or empty URL falls back to default_avatar_round instead of calling
                // ImageLoader, so a recycled card never keeps another person's avatar.
                if (android.text.TextUtils.isEmpty(imageUrl)) {
                    this.personImage.setImageResource(R.drawable.default_avatar_round);
                } else {
                    com.pelnenix.bearing.client.util.ImageLoader.loadAvatarIntoRoundedImageView(imageUrl, this.personImage);
                }
                androidx.databinding.adapters.TextViewBindingAdapter.setText(this.personName, viewModel.getDisplayName());
                androidx.databinding.adapters.TextViewBindingAdapter.setText(this.personTitle, viewModel.getTitle());
                // Title and organization are hidden with GONE when null or empty; each getter is
                // read twice, once for text and once for visibility.
                this.personTitle.setVisibility(android.text.TextUtils.isEmpty(viewModel.getTitle()) ? View.GONE : View.VISIBLE);
                androidx.databinding.adapters.TextViewBindingAdapter.setText(this.personOrganization, viewModel.getOrganization());
                this.personOrganization.setVisibility(android.text.TextUtils.isEmpty(viewModel.getOrganization()) ? View.GONE : View.VISIBLE);
            }
        }
        // listeners are set on a full rebind; they read the variables when clicked
        if ((dirtyFlags & 0x2L) != 0) {
            this.personItem.setOnClickListener(mCallback1);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // sourceId 1 matches mCallback1, the only callback of this binding.
        switch(sourceId) {
            case 1: {
                // Read at click time so the newest model receives the click; with none set the
                // click does nothing.
                com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.navigateToDetailPage(callbackArg_0);
                }
                break;
            }
        }
    }
}
