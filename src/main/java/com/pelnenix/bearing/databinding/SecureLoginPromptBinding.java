/*
 * Declares the view fields and the observable view model slot for a secure login prompt: a cancel
 * button, a login button, an event logo image and an event name hint. A subclass passes the bound
 * views into the constructor and implements setSecureViewModel.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.client.account.SecureLoginPromptViewModel;
import com.pelnenix.view.StyledMaterialButton;

public abstract class SecureLoginPromptBinding extends ViewDataBinding {
    @NonNull
    public final StyledMaterialButton cancelLogin;

    @NonNull
    public final StyledMaterialButton secureLoginButton;

    @NonNull
    public final ImageView secureLoginEventLogoImage;

    @NonNull
    public final TextView secureLoginEventNameHint;

    @Bindable
    protected SecureLoginPromptViewModel mSecureViewModel;

    protected SecureLoginPromptBinding(Object bindingComponent, View root, int localFieldCount,
                                       StyledMaterialButton cancelLogin, Guideline guideline, StyledMaterialButton secureLoginButton,
                                       TextView secureLoginCallToAction, ImageView secureLoginEventLogoImage, TextView secureLoginEventNameHint) {
        // localFieldCount tells the base binding how many observed objects to track.
        super(bindingComponent, root, localFieldCount);
        this.cancelLogin = cancelLogin;
        this.secureLoginButton = secureLoginButton;
        this.secureLoginEventLogoImage = secureLoginEventLogoImage;
        this.secureLoginEventNameHint = secureLoginEventNameHint;
    }

    public abstract void setSecureViewModel(@Nullable SecureLoginPromptViewModel secureViewModel);
}
