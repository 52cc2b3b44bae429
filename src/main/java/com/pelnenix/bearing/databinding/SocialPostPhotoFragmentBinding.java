/*
 * Declares the photo picker binding's public view handles and its two bindable variables, the view
 * model and the click-handler fragment, and leaves their setters to a subclass.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragment;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragmentViewModel;

public abstract class SocialPostPhotoFragmentBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout addPhotoBox;

  @NonNull
  public final CardView photoContainer;

  @NonNull
  public final ImageView selectedPhoto;

  @Bindable
  protected SocialPostPhotoFragmentViewModel mViewModel;

  @Bindable
  protected SocialPostPhotoFragment mHandlers;

  /**
   * Keeps the three views passed by the subclass in final fields. _localFieldCount tells the base
   * class how many observed objects the subclass tracks.
   */
  protected SocialPostPhotoFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout addPhotoBox, CardView photoContainer, ImageView selectedPhoto) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addPhotoBox = addPhotoBox;
    this.photoContainer = photoContainer;
    this.selectedPhoto = selectedPhoto;
  }

  public abstract void setViewModel(@Nullable SocialPostPhotoFragmentViewModel viewModel);

  public abstract void setHandlers(@Nullable SocialPostPhotoFragment handlers);
}
