/*
 * Abstract binding for the login_prompt layout. It holds references to the close button, event
 * logo, login button and welcome text, and declares setViewModel for a LoginPromptViewModel. The
 * static inflate methods create the binding from a LayoutInflater, and the three-argument form
 * supplies the default binding component from DataBindingUtil.
 */
package com.pelnenix.bearing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.LoginPromptViewModel;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledMaterialButton;

public abstract class LoginPromptBinding extends ViewDataBinding {
    @Bindable
        protected LoginPromptViewModel mViewModel;
    @NonNull
    public final StyledImageView closeButton;

    @NonNull
    public final ImageView eventLogoImage;

    @NonNull
    public final StyledMaterialButton loginButton;

    @NonNull
    public final TextView welcomeText;

  /**
   * The argument order must match the order in which the concrete binding casts its mapped views.
   */
  protected LoginPromptBinding(Object _bindingComponent, View _root, int _localFieldCount,
      StyledImageView closeButton, ImageView eventLogoImage, StyledMaterialButton loginButton,
      TextView textView, TextView welcomeText) {
    super(_bindingComponent, _root, _localFieldCount);
        this.closeButton = closeButton;
        this.eventLogoImage = eventLogoImage;
        this.loginButton = loginButton;
        this.welcomeText = welcomeText;
  }

    public abstract void setViewModel(@Nullable LoginPromptViewModel viewModel);

    /**
     * With attachToRoot false, root only supplies layout parameters and the caller adds the view.
     */
    @NonNull
  public static LoginPromptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

    @NonNull
  @Deprecated
  public static LoginPromptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // inflateInternal inflates R.layout.login_prompt and returns its binding, cast here to this
    // type.
    return (LoginPromptBinding)ViewDataBinding.inflateInternal(inflater, R.layout.login_prompt, root, attachToRoot, bindingComponent);
  }
}
