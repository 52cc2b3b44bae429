/*
 * Binds the secure login prompt layout to a SecureLoginPromptViewModel. The event icon URL goes to
 * the logo image through loadImage, the event name goes to the hint text, and the login button
 * gets a click listener that calls login on the current view model. Two dirty bits drive
 * executeBindings: 0x1 for a new view model and 0x2 for full invalidation. No objects are
 * observed, so only setSecureViewModel and invalidateAll cause a rebind.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.generated.callback.OnClickListener;

public class SecureLoginPromptBindingImpl extends SecureLoginPromptBinding implements OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        // The call to action, guideline and cancel button are found by id and land in slots 4, 5
        // and 6. Slots 0 to 3 hold the root, logo image, name hint and login button.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.secure_login_call_to_action, 4);
        sViewsWithIds.put(R.id.guideline, 5);
        sViewsWithIds.put(R.id.cancel_login, 6);
    }

    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;

    public SecureLoginPromptBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private SecureLoginPromptBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There are 0 observed local fields, which is why onFieldChange has nothing to route.
        super(bindingComponent, root, 0
                , (com.pelnenix.view.StyledMaterialButton) bindings[6]
                , (androidx.constraintlayout.widget.Guideline) bindings[5]
                , (com.pelnenix.view.StyledMaterialButton) bindings[3]
                , (android.widget.TextView) bindings[4]
                , (android.widget.ImageView) bindings[1]
                , (android.widget.TextView) bindings[2]
        );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.secureLoginButton.setTag(null);
        this.secureLoginEventLogoImage.setTag(null);
        this.secureLoginEventNameHint.setTag(null);
        setRootTag(root);
        // A single listener with source id 1 is created here and reused; its clicks arrive at
        // _internalCallbackOnClick.
        mCallback3 = new OnClickListener(this, 1);
        // Replaces the all-bits initial value of mDirtyFlags with 0x2 and schedules the first
        // bind. The field initializer has already run, since initializers run right after the
        // superclass constructor.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x2 is the only bit that attaches the click listener, and it also passes the 0x3
            // mask for the view model values.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        if (40 == variableId) {
            setSecureViewModel((com.pelnenix.bearing.client.account.SecureLoginPromptViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setSecureViewModel(@Nullable com.pelnenix.bearing.client.account.SecureLoginPromptViewModel SecureViewModel) {
        this.mSecureViewModel = SecureViewModel;
        synchronized (this) {
            // 0x1 rebinds the logo and name text but does not reattach the listener, which reads
            // the model when clicked.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(40);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // Taken and cleared under the lock, so a change during this pass sets new bits for a
            // later one.
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.account.SecureLoginPromptViewModel secureViewModel = mSecureViewModel;
        java.lang.String secureViewModelEventName = null;
        java.lang.String secureViewModelEventIconUrl = null;

        if ((dirtyFlags & 0x3L) != 0) {


            // With no view model both values stay null, and the image and text are bound with
            // null.
            if (secureViewModel != null) {
                // read secureViewModel.eventName
                secureViewModelEventName = secureViewModel.getEventName();
                // read secureViewModel.eventIconUrl
                secureViewModelEventIconUrl = secureViewModel.getEventIconUrl();
            }
        }
        if ((dirtyFlags & 0x2L) != 0) {

            // Attached on invalidation only, because the listener does not hold the model.
            this.secureLoginButton.setOnClickListener(mCallback3);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            com.pelnenix.bearing.client.util.BindingAdaptersKt.loadImage(this.secureLoginEventLogoImage, secureViewModelEventIconUrl);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.secureLoginEventNameHint, secureViewModelEventName);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0) {
        // secureViewModel != null
        boolean secureViewModelJavaLangObjectNull = false;
        // secureViewModel
        com.pelnenix.bearing.client.account.SecureLoginPromptViewModel secureViewModel = mSecureViewModel;


        secureViewModelJavaLangObjectNull = (secureViewModel) != (null);
        if (secureViewModelJavaLangObjectNull) {


            secureViewModel.login();
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
}
