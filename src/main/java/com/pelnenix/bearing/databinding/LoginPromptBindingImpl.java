/*
 * Binds a LoginPromptViewModel to a login prompt layout. It shows the event icon and a welcome
 * heading built from a string resource, and sends clicks on the login and close buttons to the
 * view model. Setting a view model or invalidating sets bits in mDirtyFlags and requests a rebind.
 * executeBindings later takes and clears those bits under the lock, then updates only the views
 * those bits cover. The view model is not registered as an observable here, so its later internal
 * changes reach the views only when setViewModel or invalidateAll runs again.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;

public class LoginPromptBindingImpl extends LoginPromptBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Only loginPromptText is listed by id, and mapBindings puts it in slot 5 of the six-slot
        // array; mapBindings fills the other slots itself.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.loginPromptText, 5);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    public LoginPromptBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    /**
     * The slot order passed to the superclass decides which view each field gets: slot 4 becomes
     * the first, StyledImageView, parameter, and slot 5 the fourth. Reordering the casts would
     * bind the wrong views or throw ClassCastException. A local field count of 0 means no
     * observable is watched.
     */
    private LoginPromptBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.pelnenix.view.StyledImageView) bindings[4]
            , (android.widget.ImageView) bindings[1]
            , (com.pelnenix.view.StyledMaterialButton) bindings[3]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[2]
            );
        // The tags are cleared after mapBindings has used them to find the views.
        this.closeButton.setTag(null);
        this.eventLogoImage.setTag(null);
        this.loginButton.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.welcomeText.setTag(null);
        setRootTag(root);
        // listeners
        mCallback5 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 2);
        mCallback4 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        // Sets the listener bit, so the first executeBindings attaches both click listeners and
        // reads the view model even before one is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Assigning 0x2, rather than OR-ing it in, replaces any pending bits. 0x2 falls inside
        // both masks that executeBindings tests (0x2 and 0x3), so one pass redoes every view.
        synchronized(this) {
                mDirtyFlags = 0x2L;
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
        // Only variable id 56 is accepted, and the cast throws ClassCastException for an object of
        // another type. Any other id returns false and changes nothing.
        if (56 == variableId) {
            setViewModel((com.pelnenix.bearing.client.account.LoginPromptViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.pelnenix.bearing.client.account.LoginPromptViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x1 selects only the icon and welcome text updates; the listeners stay attached
            // as they are.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(56);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing in one synchronized step means a change that arrives during the
            // pass sets fresh bits and leads to another rebind instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelEventIconUrl = null;
        com.pelnenix.bearing.client.account.LoginPromptViewModel viewModel = mViewModel;
        java.lang.String viewModelEventTitleWelcomeTex = null;

        // Example: after setViewModel alone, dirtyFlags is 0x1, so both 0x3 checks pass and the
        // 0x2 check fails, and the listeners are not reattached. With a null view model both
        // values stay null and are still pushed, which clears the text and gives loadEventIcon a
        // null URL.
        if ((dirtyFlags & 0x3L) != 0) {

                if (viewModel != null) {
                    // read viewModel.getEventIconUrl()
                    viewModelEventIconUrl = viewModel.getEventIconUrl();


                    // read viewModel.eventTitle(@androidxDatabindingExpr:localize:@com.pelnenix.bearing:string/profile_wizard_login_prompt_welcome_header)
                    viewModelEventTitleWelcomeTex = viewModel.eventTitle(welcomeText.getResources().getString(R.string.profile_wizard_login_prompt_welcome_header));
                }
        }
        if ((dirtyFlags & 0x2L) != 0) {

            this.closeButton.setOnClickListener(mCallback5);
            this.loginButton.setOnClickListener(mCallback4);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            com.pelnenix.bearing.client.account.LoginPromptViewModel.loadEventIcon(this.eventLogoImage, viewModelEventIconUrl);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.welcomeText, viewModelEventTitleWelcomeTex);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
    // The view model is read when the click happens, so a click after setViewModel uses the new
    // one without reattaching listeners; with no view model the click does nothing. Both cases
    // build an event guide controller from the root view's context and hand it to onLogin or
    // close.
    switch(sourceId) {
        case 1: {
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            com.pelnenix.bearing.client.account.LoginPromptViewModel viewModel = mViewModel;
            // viewModel != null
            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {

                // viewModel.onLogin(viewModel.getEventGuideController(getRoot().getContext()))
                viewModel.onLogin(viewModel.getEventGuideController(getRoot().getContext()));
            }
            break;
        }
        case 2: {
            // viewModel
            com.pelnenix.bearing.client.account.LoginPromptViewModel viewModel = mViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel != null
            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {

                // viewModel.close(viewModel.getEventGuideController(getRoot().getContext()))
                viewModel.close(viewModel.getEventGuideController(getRoot().getContext()));
            }
            break;
        }
    }
    }
    // Listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback5;
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    // dirty flag
    private long mDirtyFlags = -1L;
}
