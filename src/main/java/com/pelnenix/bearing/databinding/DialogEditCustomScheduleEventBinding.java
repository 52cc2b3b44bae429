/*
 * Typed handle for the dialog that creates or edits a custom schedule event. It keeps final
 * references to the text inputs for name, location and description, the start and end date and
 * time labels with their arrows and borders, the reminder spinner, the invitee controls, the
 * timezone text and groups, and the submit button. A bindable EditCustomScheduleItemViewModel is
 * written only through the abstract setViewModel. The static inflate methods inflate
 * dialog_edit_custom_schedule_event and return the binding cast to this type.
 */
package com.pelnenix.bearing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledLinearLayout;
import com.pelnenix.view.StyledMaterialButton;
import com.pelnenix.view.StyledTextView;
import com.pelnenix.view.StyledView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class DialogEditCustomScheduleEventBinding extends ViewDataBinding {
  /**
   * A ConstraintLayout Group: setting its visibility applies to each view it references, so the
   * attendee section can be shown or hidden with one call.
   */
  @NonNull
  public final Group attendeeSectionGroup;

  @NonNull
  public final StyledMaterialButton dialogMyScheduleCustomEventButtonSubmit;

  /**
   * The three TextInputEditText fields give their current text through getText() as an Editable.
   */
  @NonNull
  public final TextInputEditText dialogMyScheduleEventDescription;

  @NonNull
  public final TextInputEditText dialogMyScheduleEventLocation;

  @NonNull
  public final TextInputEditText dialogMyScheduleEventName;

  /**
   * The border views frame the start and end date and time labels; the matching arrow image views
   * are kept as separate fields.
   */
  @NonNull
  public final StyledView endDateBorder;

  @NonNull
  public final StyledView endTimeBorder;

  @NonNull
  public final StyledLinearLayout layoutDialogEditCustomScheduleItem;

  @NonNull
  public final StyledImageView myScheduleEndDateArrow;

  @NonNull
  public final StyledImageView myScheduleEndTimeArrow;

  @NonNull
  public final StyledImageView myScheduleEventAddInvitees;

  @NonNull
  public final StyledTextView myScheduleEventEndDate;

  @NonNull
  public final StyledTextView myScheduleEventEndTime;

  @NonNull
  public final StyledTextView myScheduleEventInvitees;

  /**
   * Its entries come from whatever adapter is attached to it; none is set in this class.
   */
  @NonNull
  public final Spinner myScheduleEventReminderTime;

  @NonNull
  public final StyledTextView myScheduleEventStartDate;

  @NonNull
  public final StyledTextView myScheduleEventStartTime;

  @NonNull
  public final StyledImageView myScheduleStartDateArrow;

  @NonNull
  public final StyledImageView myScheduleStartTimeArrow;

  @NonNull
  public final StyledView startDateBorder;

  @NonNull
  public final StyledView startTimeBorder;

  @NonNull
  public final TextView timezoneDescription;

  /**
   * Like attendeeSectionGroup, its visibility applies to every view the group references.
   */
  @NonNull
  public final Group timezoneHeaderGroup;

  /**
   * No getter is declared in this class; it is written through setViewModel.
   */
  @Bindable
  protected EditCustomScheduleItemViewModel mViewModel;

  /**
   * The implementing subclass passes in views cast from its bindings array; each one kept here is
   * assigned once to a final field.
   */
  protected DialogEditCustomScheduleEventBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView allDayEventDivider, Group attendeeSectionGroup,
      TextInputLayout attendeesScroll, ScrollView detailsDialog,
      StyledMaterialButton dialogMyScheduleCustomEventButtonSubmit,
      TextInputEditText dialogMyScheduleEventDescription,
      TextInputEditText dialogMyScheduleEventLocation, TextInputEditText dialogMyScheduleEventName,
      StyledView endDateBorder, TextView endHeader, StyledView endTimeBorder,
      StyledLinearLayout layoutDialogEditCustomScheduleItem,
      ConstraintLayout myScheduleEventAllDaySection,
      TextInputLayout myScheduleEventDescriptionLayout, StyledImageView myScheduleEndDateArrow,
      StyledImageView myScheduleEndTimeArrow, StyledImageView myScheduleEventAddInvitees,
      StyledTextView myScheduleEventAllDayLabel, StyledImageView calendarIcon,
      StyledImageView clockIcon, StyledTextView myScheduleEventEndDate,
      StyledTextView myScheduleEventEndTime, StyledTextView myScheduleEventInvitees,
      StyledTextView myScheduleEventReminderTimeLabel, Spinner myScheduleEventReminderTime,
      StyledTextView myScheduleEventStartDate, StyledTextView myScheduleEventStartTime,
      StyledImageView myScheduleStartDateArrow, StyledImageView myScheduleStartTimeArrow,
      StyledView sectionDivider, StyledView startDateBorder, TextView startHeader,
      StyledView startTimeBorder, TextView timezoneDescription, Group timezoneHeaderGroup,
      TextInputLayout myScheduleEventLocationLayout) {
    // _localFieldCount is the number of observable fields the binding tracks.
    super(_bindingComponent, _root, _localFieldCount);
    this.attendeeSectionGroup = attendeeSectionGroup;
    this.dialogMyScheduleCustomEventButtonSubmit = dialogMyScheduleCustomEventButtonSubmit;
    this.dialogMyScheduleEventDescription = dialogMyScheduleEventDescription;
    this.dialogMyScheduleEventLocation = dialogMyScheduleEventLocation;
    this.dialogMyScheduleEventName = dialogMyScheduleEventName;
    this.endDateBorder = endDateBorder;
    this.timezoneDescription = timezoneDescription;
    this.endTimeBorder = endTimeBorder;
    this.layoutDialogEditCustomScheduleItem = layoutDialogEditCustomScheduleItem;
    this.myScheduleEndDateArrow = myScheduleEndDateArrow;
    this.myScheduleEndTimeArrow = myScheduleEndTimeArrow;
    this.myScheduleEventAddInvitees = myScheduleEventAddInvitees;
    this.myScheduleStartDateArrow = myScheduleStartDateArrow;
    this.myScheduleStartTimeArrow = myScheduleStartTimeArrow;
    this.myScheduleEventEndDate = myScheduleEventEndDate;
    this.myScheduleEventEndTime = myScheduleEventEndTime;
    this.myScheduleEventInvitees = myScheduleEventInvitees;
    this.myScheduleEventReminderTime = myScheduleEventReminderTime;
    this.myScheduleEventStartDate = myScheduleEventStartDate;
    this.myScheduleEventStartTime = myScheduleEventStartTime;
    this.startDateBorder = startDateBorder;
    this.startTimeBorder = startTimeBorder;
    this.timezoneHeaderGroup = timezoneHeaderGroup;
  }

  /**
   * Implementations store the model and schedule a rebind, as the list item binding's setters do.
   */
  public abstract void setViewModel(@Nullable EditCustomScheduleItemViewModel viewModel);

  @NonNull
  public static DialogEditCustomScheduleEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument overload with the component registered on DataBindingUtil,
    // which may be null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogEditCustomScheduleEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the dialog layout under root, attaching it if attachToRoot is true,
    // and returns its binding.
    return ViewDataBinding.<DialogEditCustomScheduleEventBinding>inflateInternal(inflater, R.layout.dialog_edit_custom_schedule_event, root, attachToRoot, component);
  }
}
