/*
 * Renders the event lockup from three strings. It loads and shows the image only when a URL is
 * present, sets the title, and shows the sub-text line only when it has text. Each setter stores
 * its string, sets a bit in mDirtyFlags under the object lock and requests a rebind.
 * executeBindings later reads and clears the bits and refreshes every view at once. invalidateAll,
 * called from the constructor, makes sure a first pass happens even before any setter is used.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;

/**
 * The event lockup: the event's logo with its name and a line under it (dates or location).
 */
public class EventLockupLayoutBindingImpl extends EventLockupLayoutBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = null;
    }
    // views
    // variables
    // dirty flag
    private long mDirtyFlags = -1L;

    public EventLockupLayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Four slots: 0 is the container, 1 the image, 2 the title and 3 the sub-text.
        // sViewsWithIds is null, so only these bound views are collected.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private EventLockupLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            );
        this.eventLockup.setTag(null);
        this.eventLockupImage.setTag(null);
        this.eventLockupTitle.setTag(null);
        this.eventLockupSubText.setTag(null);
        setRootTag(root);
        // listeners
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is the full-rebind bit, one place above the three variable bits 0x1, 0x2 and
                // 0x4.
                mDirtyFlags = 0x8L;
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
        // Id 24 sets the image URL, 51 the title and 43 the sub-text, the same ids each setter
        // notifies. Any other id returns false and leaves the state unchanged.
        if (24 == variableId) {
            setImageUrl((java.lang.String) variable);
        }
        else if (51 == variableId) {
            setTitle((java.lang.String) variable);
        }
        else if (43 == variableId) {
            setSubText((java.lang.String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setImageUrl(@Nullable java.lang.String ImageUrl) {
        this.mImageUrl = ImageUrl;
        synchronized(this) {
            // Setting the bit under the lock pairs with the read-and-clear in executeBindings, so
            // a URL set during a pass causes another pass.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(24);
        super.requestRebind();
    }

    @Override
    public void setTitle(@Nullable java.lang.String Title) {
        this.mTitle = Title;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(51);
        super.requestRebind();
    }

    @Override
    public void setSubText(@Nullable java.lang.String SubText) {
        this.mSubText = SubText;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(43);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String imageUrl = mImageUrl;
        java.lang.String title = mTitle;
        java.lang.String subText = mSubText;

        // 0xf covers all four bits, so any change refreshes every view. For example, setTitle
        // alone gives dirtyFlags 0x2, and that pass still calls loadImage again if a URL is
        // stored.
        if ((dirtyFlags & 0xfL) != 0) {
            // TextUtils.isEmpty treats null and an empty string alike, so both hide the image and
            // skip loadImage. While hidden, the view keeps whatever it last showed.
            boolean hasImage = !android.text.TextUtils.isEmpty(imageUrl);
            if (hasImage) {
                com.pelnenix.bearing.client.util.BindingAdaptersKt.loadImage(this.eventLockupImage, imageUrl);
            }
            this.eventLockupImage.setVisibility(hasImage ? View.VISIBLE : View.GONE);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.eventLockupTitle, title);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.eventLockupSubText, subText);
            // Sub-text visibility uses the same empty check, so a null or empty line collapses and
            // the title stands alone.
            this.eventLockupSubText.setVisibility(android.text.TextUtils.isEmpty(subText) ? View.GONE : View.VISIBLE);
        }
    }
}
