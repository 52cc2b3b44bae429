/*
 * Abstract binding for a pending-contact list row. It keeps typed references to the row's two
 * action buttons, avatar layout and container, and declares setItemViewModel for the concrete
 * binding to implement. The constructor receives every mapped view, including the texts,
 * guidelines and flow layout, but stores only those four as fields.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel;
import com.pelnenix.bearing.client.view.FlowLayout;
import com.pelnenix.view.PersonAvatarPendingImageLayout;
import com.pelnenix.view.StyledMaterialButton;

public abstract class ListItemMyContactPendingContactBinding extends ViewDataBinding {
    /**
     * The current item view model, read by the concrete binding when a button or the row is
     * clicked.
     */
    @Bindable
        protected PendingContactItemViewModel mItemViewModel;
    @NonNull
    public final StyledMaterialButton ccMyContactPendingContactAcceptButton;

    @NonNull
    public final StyledMaterialButton ccMyContactPendingContactIgnoreButton;

    @NonNull
    public final PersonAvatarPendingImageLayout contactListItemAsyncImageLayout;

    @NonNull
    public final ConstraintLayout pendingContactListItemContainer;

  /**
   * The argument order must match the order in which the concrete binding casts its bindings
   * array.
   */
  protected ListItemMyContactPendingContactBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView ccMyContactContactName,
      TextView ccMyContactContactOrganization, TextView ccMyContactContactTitle,
      StyledMaterialButton ccMyContactPendingContactAcceptButton,
      StyledMaterialButton ccMyContactPendingContactIgnoreButton,
      PersonAvatarPendingImageLayout contactListItemAsyncImageLayout, FlowLayout flowId,
      Guideline guideLinePaddingBot, Guideline guidelinePaddingEnd, Guideline guidelinePaddingStart,
      Guideline guidelinePaddingTop, ConstraintLayout pendingContactListItemContainer) {
    super(_bindingComponent, _root, _localFieldCount);
        this.ccMyContactPendingContactAcceptButton = ccMyContactPendingContactAcceptButton;
        this.ccMyContactPendingContactIgnoreButton = ccMyContactPendingContactIgnoreButton;
        this.contactListItemAsyncImageLayout = contactListItemAsyncImageLayout;
        this.pendingContactListItemContainer = pendingContactListItemContainer;
  }

    /**
     * Implementations store the model and schedule a rebind; null is allowed.
     */
    public abstract void setItemViewModel(@Nullable PendingContactItemViewModel itemViewModel);
}
