/*
 * Exposes the appointment detail section's views as fields and creates the binding by inflating
 * view_appointment_detail_main_section. The three-argument inflate supplies DataBindingUtil's
 * default component and goes through the four-argument form, which hands the layout id to
 * ViewDataBinding.inflateInternal. The view model is then given through the abstract setViewModel
 * that a subclass implements.
 */
package com.pelnenix.bearing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailMainSectionViewModel;
import com.pelnenix.view.BoundedLinearLayout;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledMaterialButton;

public abstract class ViewAppointmentDetailMainSectionBinding extends ViewDataBinding {
  @NonNull
  public final StyledMaterialButton acceptButton;

  @NonNull
  public final BoundedLinearLayout appointmentStatusContainer;

  @NonNull
  public final StyledMaterialButton declineButton;

  @NonNull
  public final TextView viewAppointmentDate;

  @NonNull
  public final TextView viewAppointmentLocation;

  @NonNull
  public final RelativeLayout viewAppointmentLocationContainer;

  @NonNull
  public final TextView viewAppointmentName;

  @NonNull
  public final LinearLayout viewPersonDetailMainSection;

  /**
   * Holds the model passed to setViewModel; it can be null.
   */
  @Bindable
  protected AppointmentDetailMainSectionViewModel mViewModel;

  /**
   * Each stored view goes into the final field with the same name, so these handles stay fixed for
   * the binding's life.
   */
  protected ViewAppointmentDetailMainSectionBinding(Object _bindingComponent, View _root,
      int _localFieldCount, StyledMaterialButton acceptButton,
      BoundedLinearLayout appointmentStatusContainer, StyledMaterialButton declineButton,
      TextView viewAppointmentDate, TextView viewAppointmentLocation,
      RelativeLayout viewAppointmentLocationContainer, StyledImageView locationIcon,
      TextView viewAppointmentName, LinearLayout viewPersonDetailMainSection) {
    super(_bindingComponent, _root, _localFieldCount);
    this.acceptButton = acceptButton;
    this.appointmentStatusContainer = appointmentStatusContainer;
    this.declineButton = declineButton;
    this.viewAppointmentDate = viewAppointmentDate;
    this.viewAppointmentLocation = viewAppointmentLocation;
    this.viewAppointmentLocationContainer = viewAppointmentLocationContainer;
    this.viewAppointmentName = viewAppointmentName;
    this.viewPersonDetailMainSection = viewPersonDetailMainSection;
  }

  public abstract void setViewModel(@Nullable AppointmentDetailMainSectionViewModel viewModel);

  /**
   * attachToRoot follows LayoutInflater: when it is true, the inflated layout is added to root.
   */
  @NonNull
  public static ViewAppointmentDetailMainSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Passes component on as the binding component of the new binding.
   */
  @NonNull
  @Deprecated
  public static ViewAppointmentDetailMainSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ViewAppointmentDetailMainSectionBinding>inflateInternal(inflater, R.layout.view_appointment_detail_main_section, root, attachToRoot, component);
  }
}
