/*
 * Declares the view fields and the observable view model slot for a social post screen: a
 * character count label, a text edit box and a share button. A subclass passes the bound views
 * into the constructor and implements setViewModel for a SocialPostActivityViewModel.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.client.socialsharing.views.SocialPostActivityViewModel;
import com.pelnenix.view.StyledMaterialButton;

public abstract class SocialPostActivityBinding extends ViewDataBinding {
    @NonNull
    public final TextView socialPostCharacterCount;

    @NonNull
    public final EditText socialPostEditBox;

    @NonNull
    public final StyledMaterialButton socialPostShareButton;

    @Bindable
    protected SocialPostActivityViewModel mViewModel;

    protected SocialPostActivityBinding(Object _bindingComponent, View _root, int _localFieldCount
            , LinearLayout socialPostEditBoxContainer, TextView socialPostCharacterCount, EditText socialPostEditBox, StyledMaterialButton socialPostShareButton) {
        // _localFieldCount tells the base binding how many observed objects to track.
        super(_bindingComponent, _root, _localFieldCount);
        this.socialPostCharacterCount = socialPostCharacterCount;
        this.socialPostEditBox = socialPostEditBox;
        this.socialPostShareButton = socialPostShareButton;
    }
    public abstract void setViewModel(@Nullable com.pelnenix.bearing.client.socialsharing.views.SocialPostActivityViewModel viewModel);
}
