/*
 * Typed handle for the attendee list item layout. It exposes the name, organization, title and
 * avatar views and keeps two bindable variables, a picker click handler and a per-row view model.
 * Subclasses write the variables through abstract setters. The static inflate methods inflate
 * attendees_list_item and return the binding cast to this type.
 */
package com.pelnenix.bearing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel;
import com.pelnenix.view.PersonAvatarPendingImageLayout;
import com.pelnenix.view.StyledTextView;

public abstract class AttendeesListItemBinding extends ViewDataBinding {
  @NonNull
  public final TextView ccMyContactContactName;

  @NonNull
  public final StyledTextView ccMyContactOrganization;

  @NonNull
  public final TextView ccMyContactTitle;

  @NonNull
  public final PersonAvatarPendingImageLayout listItemAsyncImageLayout;

  /**
   * Set through setClickHandler; AttendeesListItemBindingImpl reads it when the row is clicked,
   * not during the binding pass.
   */
  @Bindable
  protected AttendeePickerViewModel mClickHandler;

  /**
   * Source of the row's text, visibility and avatar values in
   * AttendeesListItemBindingImpl.executeBindings.
   */
  @Bindable
  protected AttendeeListItemViewModel mViewModel;

  /**
   * _localFieldCount is the number of observable fields the binding tracks;
   * AttendeesListItemBindingImpl passes 0.
   */
  protected AttendeesListItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView ccMyContactContactName, StyledTextView ccMyContactOrganization,
      TextView ccMyContactTitle, PersonAvatarPendingImageLayout listItemAsyncImageLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ccMyContactContactName = ccMyContactContactName;
    this.ccMyContactOrganization = ccMyContactOrganization;
    this.ccMyContactTitle = ccMyContactTitle;
    this.listItemAsyncImageLayout = listItemAsyncImageLayout;
  }

  /**
   * The implementation stores the handler, sets dirty bit 0x1, notifies id 10 and requests a
   * rebind.
   */
  public abstract void setClickHandler(@Nullable AttendeePickerViewModel clickHandler);

  /**
   * The implementation stores the model, sets dirty bit 0x2, notifies id 56 and requests a rebind.
   */
  public abstract void setViewModel(@Nullable AttendeeListItemViewModel viewModel);

  @Nullable
  public AttendeePickerViewModel getClickHandler() {
    return mClickHandler;
  }

  @Nullable
  public AttendeeListItemViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static AttendeesListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument overload with the component registered on DataBindingUtil,
    // which may be null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AttendeesListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout under root, attaching it if attachToRoot is true, and
    // returns the binding for it.
    return ViewDataBinding.<AttendeesListItemBinding>inflateInternal(inflater, R.layout.attendees_list_item, root, attachToRoot, component);
  }
}
