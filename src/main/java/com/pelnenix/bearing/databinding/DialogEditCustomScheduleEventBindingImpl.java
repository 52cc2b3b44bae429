/*
 * Binds the custom schedule event edit dialog to an EditCustomScheduleItemViewModel. Text fields,
 * date and time labels, invitee text, section visibility, the submit button label and a reminder
 * spinner are filled from the view model, and clicks and text edits are sent back to it. Change
 * notifications from the view model (local slot 1) and from its reminderSelection ObservableInt
 * (local slot 0) arrive through onFieldChange and set bits in mDirtyFlags; setViewModel and
 * invalidateAll also set bits and request a rebind. executeBindings takes and clears those bits
 * under a lock, reads only the properties whose bits are set and pushes them to the views. All
 * clicks and text changes come back through two numbered callback methods that read mViewModel at
 * the moment of the event.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;

/**
 * Holds the dirty-bit state and the listener objects, while its superclass holds the typed view
 * references. It is the Listener for both the click and the text-watcher callback objects, so
 * every user interaction ends up in one of the two _internalCallback methods at the bottom.
 */
public class DialogEditCustomScheduleEventBindingImpl extends DialogEditCustomScheduleEventBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener, com.pelnenix.bearing.generated.callback.SimpleTextWatcher.Listener {

    /**
     * Stays null because the layout has no included layouts, so mapBindings has no include slots
     * to fill.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps the ids of views that carry no bound expressions to their slots in the bindings array.
     * Bound views take slots 0 to 22 and these take 23 to 35, which together make up the 36 slots
     * passed to mapBindings.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.dialog_my_schedule_custom_event_body, 23);
        sViewsWithIds.put(R.id.linearLayout, 24);
        sViewsWithIds.put(R.id.appointment_timezone_icon, 25);
        sViewsWithIds.put(R.id.titleInputLayout, 26);
        sViewsWithIds.put(R.id.locationInputLayout, 27);
        sViewsWithIds.put(R.id.start_label, 28);
        sViewsWithIds.put(R.id.end_label, 29);
        sViewsWithIds.put(R.id.description_input_layout, 30);
        sViewsWithIds.put(R.id.my_schedule_event_attendees_icon, 31);
        sViewsWithIds.put(R.id.my_schedule_event_add_invitees_title, 32);
        sViewsWithIds.put(R.id.my_schedule_event_alert_icon, 33);
        sViewsWithIds.put(R.id.my_schedule_event_reminder_header, 34);
        sViewsWithIds.put(R.id.reminder_border, 35);
    }
    /**
     * Each mCallbackN click field is built once in the constructor with source id N minus 20
     * (mCallback27 carries 7), and it stays the same object for the life of the binding.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback27;
    @Nullable
    private final android.view.View.OnClickListener mCallback23;
    /**
     * Text watchers for the description field (mCallback35, source id 15), the location field
     * (mCallback22, id 2) and the title field (mCallback21, id 1). Like the click fields, they are
     * final and exist before the first bind.
     */
    @Nullable
    private final com.pelnenix.bearing.client.util.SimpleTextWatcher mCallback35;
    @Nullable
    private final android.view.View.OnClickListener mCallback30;
    @Nullable
    private final android.view.View.OnClickListener mCallback28;
    @Nullable
    private final android.view.View.OnClickListener mCallback36;
    @Nullable
    private final android.view.View.OnClickListener mCallback24;
    @Nullable
    private final android.view.View.OnClickListener mCallback32;
    @Nullable
    private final android.view.View.OnClickListener mCallback31;
    @Nullable
    private final android.view.View.OnClickListener mCallback25;
    @Nullable
    private final android.view.View.OnClickListener mCallback37;
    @Nullable
    private final com.pelnenix.bearing.client.util.SimpleTextWatcher mCallback21;
    @Nullable
    private final android.view.View.OnClickListener mCallback33;
    @Nullable
    private final android.view.View.OnClickListener mCallback29;
    @Nullable
    private final android.view.View.OnClickListener mCallback26;
    @Nullable
    private final android.view.View.OnClickListener mCallback34;
    @Nullable
    private final com.pelnenix.bearing.client.util.SimpleTextWatcher mCallback22;
    /**
     * Holds the watcher last handed to setTextChangedListener for each text field, and passes it
     * back as the old value on the next call. These stay null until the first full bind records
     * them at the end of executeBindings.
     */
    private com.pelnenix.bearing.client.util.SimpleTextWatcher mOldCallback21;
    private com.pelnenix.bearing.client.util.SimpleTextWatcher mOldCallback22;
    private com.pelnenix.bearing.client.util.SimpleTextWatcher mOldCallback35;
    /**
     * Holds the reminder list last passed to setUsableRemindersToAdapter, so the next call gets
     * both the previous list and the new one.
     */
    private java.util.List<java.lang.String> mOldViewModelUsableReminders;

    /**
     * Builds the binding from an inflated root. mapBindings walks the view tree and fills a
     * 36-slot array, using the binding tags on bound views and the id table above.
     */
    public DialogEditCustomScheduleEventBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 36, sIncludes, sViewsWithIds));
    }
    /**
     * Receives the filled array, passes typed views to the superclass, clears tags, creates the
     * listeners and schedules the first full bind. Slots are cast by position, so the array layout
     * and this argument order must agree, or a cast fails.
     */
    private DialogEditCustomScheduleEventBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is the number of local observable slots used with updateRegistration: slot 0 for
        // reminderSelection and slot 1 for the view model.
        super(bindingComponent, root, 2
            , (android.widget.ImageView) bindings[25]
            , (androidx.constraintlayout.widget.Group) bindings[20]
            , (com.google.android.material.textfield.TextInputLayout) bindings[30]
            , (android.widget.ScrollView) bindings[23]
            , (com.pelnenix.view.StyledMaterialButton) bindings[22]
            , (com.google.android.material.textfield.TextInputEditText) bindings[17]
            , (com.google.android.material.textfield.TextInputEditText) bindings[4]
            , (com.google.android.material.textfield.TextInputEditText) bindings[3]
            , (com.pelnenix.view.StyledView) bindings[13]
            , (android.widget.TextView) bindings[29]
            , (com.pelnenix.view.StyledView) bindings[16]
            , (com.pelnenix.view.StyledLinearLayout) bindings[0]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[24]
            , (com.google.android.material.textfield.TextInputLayout) bindings[27]
            , (com.pelnenix.view.StyledImageView) bindings[12]
            , (com.pelnenix.view.StyledImageView) bindings[15]
            , (com.pelnenix.view.StyledImageView) bindings[19]
            , (com.pelnenix.view.StyledTextView) bindings[32]
            , (com.pelnenix.view.StyledImageView) bindings[33]
            , (com.pelnenix.view.StyledImageView) bindings[31]
            , (com.pelnenix.view.StyledTextView) bindings[11]
            , (com.pelnenix.view.StyledTextView) bindings[14]
            , (com.pelnenix.view.StyledTextView) bindings[18]
            , (com.pelnenix.view.StyledTextView) bindings[34]
            , (android.widget.Spinner) bindings[21]
            , (com.pelnenix.view.StyledTextView) bindings[5]
            , (com.pelnenix.view.StyledTextView) bindings[8]
            , (com.pelnenix.view.StyledImageView) bindings[6]
            , (com.pelnenix.view.StyledImageView) bindings[9]
            , (com.pelnenix.view.StyledView) bindings[35]
            , (com.pelnenix.view.StyledView) bindings[7]
            , (android.widget.TextView) bindings[28]
            , (com.pelnenix.view.StyledView) bindings[10]
            , (android.widget.TextView) bindings[1]
            , (androidx.constraintlayout.widget.Group) bindings[2]
            , (com.google.android.material.textfield.TextInputLayout) bindings[26]
            );
        // Clears the binding tags that mapBindings used to find each bound view, so the tag is
        // free on those views once setup is done.
        this.attendeeSectionGroup.setTag(null);
        this.dialogMyScheduleCustomEventButtonSubmit.setTag(null);
        this.dialogMyScheduleEventDescription.setTag(null);
        this.dialogMyScheduleEventLocation.setTag(null);
        this.dialogMyScheduleEventName.setTag(null);
        this.endDateBorder.setTag(null);
        this.endTimeBorder.setTag(null);
        this.layoutDialogEditCustomScheduleItem.setTag(null);
        this.myScheduleEndDateArrow.setTag(null);
        this.myScheduleEndTimeArrow.setTag(null);
        this.myScheduleEventAddInvitees.setTag(null);
        this.myScheduleEventEndDate.setTag(null);
        this.myScheduleEventEndTime.setTag(null);
        this.myScheduleEventInvitees.setTag(null);
        this.myScheduleEventReminderTime.setTag(null);
        this.myScheduleEventStartDate.setTag(null);
        this.myScheduleEventStartTime.setTag(null);
        this.myScheduleStartDateArrow.setTag(null);
        this.myScheduleStartTimeArrow.setTag(null);
        this.startDateBorder.setTag(null);
        this.startTimeBorder.setTag(null);
        this.timezoneDescription.setTag(null);
        this.timezoneHeaderGroup.setTag(null);
        // Stores this binding on the root view, so the binding can later be looked up from the
        // root.
        setRootTag(root);
        // listeners
        mCallback27 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 7);
        // Each callback object keeps this binding and its source id. When its view fires, it calls
        // _internalCallbackOnClick or _internalCallbackOnTextChanged with that id, and the switch
        // there chooses the view-model action.
        mCallback23 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 3);
        mCallback35 = new com.pelnenix.bearing.generated.callback.SimpleTextWatcher(this, 15);
        mCallback30 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 10);
        mCallback28 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 8);
        mCallback36 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 16);
        mCallback24 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 4);
        mCallback32 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 12);
        mCallback31 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 11);
        mCallback25 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 5);
        mCallback37 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 17);
        mCallback21 = new com.pelnenix.bearing.generated.callback.SimpleTextWatcher(this, 1);
        mCallback33 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 13);
        mCallback29 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 9);
        mCallback26 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 6);
        mCallback34 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 14);
        mCallback22 = new com.pelnenix.bearing.generated.callback.SimpleTextWatcher(this, 2);
        // Runs only after every callback field is assigned, so the first pass (bit 0x2000)
        // attaches non-null listeners to all clickable views and text fields.
        invalidateAll();
    }

    /**
     * Requests a full rebind. Bit 0x2000 is part of every mask tested in executeBindings, so every
     * view is written and every listener is attached.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, which replaces the all-ones starting value of
                // mDirtyFlags. This one bit still selects every branch.
                mDirtyFlags = 0x2000L;
        }
        requestRebind();
    }

    /**
     * Any set bit counts as pending, including one from a notification that has not been bound
     * yet. The flags are read under the same lock that executeBindings uses to clear them.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets a layout variable by its id. 56 is the only id accepted here, and it goes to
     * setViewModel; a non-null object of another type makes the cast throw ClassCastException.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // viewModel
        if (56 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            // Returning false for any other id tells the caller that the variable does not belong
            // to this layout.
            return variableSet;
    }

    /**
     * Swaps the view model. The observer registration moves to the new object, bit 0x2 marks every
     * view-model-driven view dirty, and a rebind is requested. Passing null drops the
     * registration, and the next pass sets null text, hides both groups and shows the save label.
     */
    public void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel ViewModel) {
        // Registers the object at slot 1, which onFieldChange routes to onChangeViewModel;
        // anything previously registered in that slot is unregistered.
        updateRegistration(1, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Tells observers of this binding that variable 56 changed.
        notifyPropertyChanged(56);
        super.requestRebind();
    }

    /**
     * Dispatches a notification from a registered observable by its local slot. Returning true
     * marks the change as relevant, so the framework schedules a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelReminderSelection((androidx.databinding.ObservableInt) object, fieldId);
            case 1 :
                return onChangeViewModel((com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel) object, fieldId);
        }
        // Slots other than 0 and 1 are never registered here, so they report no change.
        return false;
    }
    /**
     * Only field id 0, which ObservableInt uses when its value is set, counts. It sets bit 0x1,
     * which together with 0x2000 and 0x2 makes up the 0x2003 mask that re-reads the selection and
     * moves the spinner.
     */
    private boolean onChangeViewModelReminderSelection(androidx.databinding.ObservableInt ViewModelReminderSelection, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModel(com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel ViewModel, int fieldId) {
        // Field id 0 means the whole view model reported a change. It sets the same bit as
        // swapping the view model, so every bound property is refreshed.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        // timeZoneHeaderText
        else if (fieldId == 50) {
            // From here on, each property id sets a bit of its own, from 0x4 up to 0x1000. In
            // executeBindings, that bit plus 0x2000 and 0x2 forms the mask of the only branches
            // that use it. For example, timeZoneHeaderText sets 0x4, so only the 0x2006 read and
            // write run.
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        // title
        else if (fieldId == 51) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        // location
        else if (fieldId == 31) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        // startDate
        else if (fieldId == 41) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        // startTime
        else if (fieldId == 42) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        // endDate
        else if (fieldId == 15) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        // endTime
        else if (fieldId == 16) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        // description
        else if (fieldId == 14) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        // invitees
        else if (fieldId == 26) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        // usableReminders
        else if (fieldId == 52) {
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        // newScheduleItem
        else if (fieldId == 34) {
            // newScheduleItem has its own bit, 0x1000, and it drives only the submit button label.
            synchronized(this) {
                    mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        // Any other property id sets no bit and returns false. The attendee and header visibility,
        // read only under mask 0x2002, therefore refresh only on a view model swap, a field id 0
        // change or a full rebind.
        return false;
    }

    /**
     * Applies pending changes in three steps. It snapshots the dirty bits, reads each view-model
     * property whose mask matches, writes to the views in a second run of checks with the same
     * masks, and finally records the old values that the next pass must hand to the binding
     * adapters.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and clearing under one lock means a notification that arrives mid-pass sets
        // fresh bits for another pass instead of being wiped out.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Locals start as null, 0 or false. When the view model is null they keep those defaults
        // and are written to the views unchanged.
        java.lang.String viewModelDescription = null;
        androidx.databinding.ObservableInt viewModelReminderSelection = null;
        int viewModelReminderSelectionGet = 0;
        java.lang.String submitButtonText = null;
        java.lang.String viewModelStartDate = null;
        com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;
        java.lang.String viewModelLocation = null;
        java.lang.String viewModelTitle = null;
        boolean viewModelIsNewScheduleItem = false;
        java.lang.String viewModelStartTime = null;
        java.lang.String viewModelEndDate = null;
        java.lang.String viewModelEndTime = null;
        int attendeeSectionGroupVisibility = 0;
        java.lang.String viewModelInvitees = null;
        java.util.List<java.lang.String> viewModelUsableReminders = null;
        int timezoneHeaderGroupVisibility = 0;
        boolean viewModelShowAttendeesSection = false;
        java.lang.String viewModelTimeZoneHeaderText = null;
        boolean viewModelShouldDisplayHeader = false;

        // 0x3fff covers bits 0x1 through 0x2000, which includes every bit that notifications,
        // setViewModel or invalidateAll can set.
        if ((dirtyFlags & 0x3fffL) != 0) {


            // Example: an endDate notification leaves dirtyFlags at 0x80. Since 0x80 & 0x2082 is
            // non-zero, endDate is read here and written to its label below, and every other
            // property branch is skipped.
            if ((dirtyFlags & 0x2082L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.endDate
                        viewModelEndDate = viewModel.getEndDate();
                    }
            }
            if ((dirtyFlags & 0x2402L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.invitees
                        viewModelInvitees = viewModel.getInvitees();
                    }
            }
            // The submit label depends only on isNewScheduleItem. True picks the universal_create
            // string; false, which includes the case of a null view model, picks universal_save.
            if ((dirtyFlags & 0x3002L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.newScheduleItem
                        viewModelIsNewScheduleItem = viewModel.isNewScheduleItem();
                    }
                if((dirtyFlags & 0x3002L) != 0) {
                    if(viewModelIsNewScheduleItem) {
                            dirtyFlags |= 0x80000L;
                    }
                    else {
                            dirtyFlags |= 0x40000L;
                    }
                }


                    // read viewModelIsNewScheduleItem ? @string/universal_create : @string/universal_save
                    submitButtonText = viewModelIsNewScheduleItem ? dialogMyScheduleCustomEventButtonSubmit.getResources().getString(R.string.universal_create) : dialogMyScheduleCustomEventButtonSubmit.getResources().getString(R.string.universal_save);
            }
            // The list is only read here. The spinner is updated further down through
            // setUsableRemindersToAdapter.
            if ((dirtyFlags & 0x2802L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.usableReminders
                        viewModelUsableReminders = viewModel.getUsableReminders();
                    }
            }
            // This mask has no property bit of its own. So the attendee and header visibility, and
            // the spinner's item-selected listener, change only with a new view model, a field id
            // 0 change or a full rebind.
            if ((dirtyFlags & 0x2002L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.showAttendeesSection
                        viewModelShowAttendeesSection = viewModel.showAttendeesSection();
                        // read viewModel.shouldDisplayHeader
                        viewModelShouldDisplayHeader = viewModel.shouldDisplayHeader();
                    }
                if((dirtyFlags & 0x2002L) != 0) {
                    if(viewModelShowAttendeesSection) {
                            dirtyFlags |= 0x20000L;
                    }
                    else {
                            dirtyFlags |= 0x10000L;
                    }
                }
                if((dirtyFlags & 0x2002L) != 0) {
                    if(viewModelShouldDisplayHeader) {
                            dirtyFlags |= 0x8000L;
                    }
                    else {
                            dirtyFlags |= 0x4000L;
                    }
                }


                    // read viewModelShowAttendeesSection ? View.VISIBLE : View.GONE
                    attendeeSectionGroupVisibility = (viewModelShowAttendeesSection) ? android.view.View.VISIBLE : android.view.View.GONE;
                    // read viewModelShouldDisplayHeader ? View.VISIBLE : View.GONE
                    timezoneHeaderGroupVisibility = (viewModelShouldDisplayHeader) ? android.view.View.VISIBLE : android.view.View.GONE;
            }
            if ((dirtyFlags & 0x2022L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.startDate
                        viewModelStartDate = viewModel.getStartDate();
                    }
            }
            // 0x200a is 0x2000 (full rebind), 0x8 (title) and 0x2 (view model).
            if ((dirtyFlags & 0x200aL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.title
                        viewModelTitle = viewModel.getTitle();
                    }
            }
            if ((dirtyFlags & 0x2202L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.description
                        viewModelDescription = viewModel.getDescription();
                    }
            }
            if ((dirtyFlags & 0x2006L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.timeZoneHeaderText
                        viewModelTimeZoneHeaderText = viewModel.getTimeZoneHeaderText();
                    }
            }
            // Runs when the view model is swapped or the ObservableInt itself fires, so the
            // selection object is fetched again and re-registered at slot 0.
            if ((dirtyFlags & 0x2003L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.reminderSelection
                            viewModelReminderSelection = viewModel.getReminderSelection();
                        }
                        // Registers whatever object the view model now returns, even null. This
                        // moves the slot-0 observer onto the current ObservableInt, so setting it
                        // notifies this binding, and an instance that has been replaced stops
                        // doing so.
                        updateRegistration(0, viewModelReminderSelection);


                        // With no view model or no ObservableInt, the index stays 0, so the
                        // spinner falls back to its first entry.
                        if (viewModelReminderSelection != null) {
                            // read viewModel.reminderSelection.get()
                            viewModelReminderSelectionGet = viewModelReminderSelection.get();
                        }
            }
            if ((dirtyFlags & 0x2012L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.location
                        viewModelLocation = viewModel.getLocation();
                    }
            }
            if ((dirtyFlags & 0x2042L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.startTime
                        viewModelStartTime = viewModel.getStartTime();
                    }
            }
            if ((dirtyFlags & 0x2102L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.endTime
                        viewModelEndTime = viewModel.getEndTime();
                    }
            }
        }
        if ((dirtyFlags & 0x2002L) != 0) {

            this.attendeeSectionGroup.setVisibility(attendeeSectionGroupVisibility);
            // The view model itself becomes the spinner's item-selected listener, so its type must
            // implement AdapterView.OnItemSelectedListener. A null view model clears the listener.
            this.myScheduleEventReminderTime.setOnItemSelectedListener(viewModel);
            this.timezoneHeaderGroup.setVisibility(timezoneHeaderGroupVisibility);
        }
        // Listeners are attached only on a full rebind. Because the callback fields are final, a
        // later view model swap needs no reattachment, and events reach whatever mViewModel holds
        // when they fire.
        if ((dirtyFlags & 0x2000L) != 0) {

            // Source ids by view: submit 17; start date label, arrow and border 3, 4 and 5; start
            // time label, arrow and border 6, 7 and 8; end date label, arrow and border 9, 10 and
            // 11; end time label, arrow and border 12, 13 and 14; add invitees 16.
            this.dialogMyScheduleCustomEventButtonSubmit.setOnClickListener(mCallback37);
            // Each text field gets its watcher through the view model's static method, with the
            // previously recorded watcher as the old value. That value is null on the first pass
            // and is the same object on any later full rebind, because the fields are final.
            com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel.setTextChangedListener(this.dialogMyScheduleEventDescription, mOldCallback35, mCallback35);
            com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel.setTextChangedListener(this.dialogMyScheduleEventLocation, mOldCallback22, mCallback22);
            com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel.setTextChangedListener(this.dialogMyScheduleEventName, mOldCallback21, mCallback21);
            this.endDateBorder.setOnClickListener(mCallback31);
            this.endTimeBorder.setOnClickListener(mCallback34);
            this.myScheduleEndDateArrow.setOnClickListener(mCallback30);
            this.myScheduleEndTimeArrow.setOnClickListener(mCallback33);
            this.myScheduleEventAddInvitees.setOnClickListener(mCallback36);
            this.myScheduleEventEndDate.setOnClickListener(mCallback29);
            this.myScheduleEventEndTime.setOnClickListener(mCallback32);
            this.myScheduleEventStartDate.setOnClickListener(mCallback23);
            this.myScheduleEventStartTime.setOnClickListener(mCallback26);
            this.myScheduleStartDateArrow.setOnClickListener(mCallback24);
            this.myScheduleStartTimeArrow.setOnClickListener(mCallback27);
            this.startDateBorder.setOnClickListener(mCallback25);
            this.startTimeBorder.setOnClickListener(mCallback28);
        }
        if ((dirtyFlags & 0x3002L) != 0) {

            // Receives the label chosen in the isNewScheduleItem branch above.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.dialogMyScheduleCustomEventButtonSubmit, submitButtonText);
        }
        if ((dirtyFlags & 0x2202L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.dialogMyScheduleEventDescription, viewModelDescription);
        }
        if ((dirtyFlags & 0x2012L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.dialogMyScheduleEventLocation, viewModelLocation);
        }
        if ((dirtyFlags & 0x200aL) != 0) {

            // TextViewBindingAdapter.setText skips the write when the field already holds equal
            // text. If a watcher's setter causes a notification, the rebind writes back the same
            // string and leaves the field being typed in untouched.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.dialogMyScheduleEventName, viewModelTitle);
        }
        if ((dirtyFlags & 0x2082L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.myScheduleEventEndDate, viewModelEndDate);
        }
        if ((dirtyFlags & 0x2102L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.myScheduleEventEndTime, viewModelEndTime);
        }
        if ((dirtyFlags & 0x2402L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.myScheduleEventInvitees, viewModelInvitees);
        }
        if ((dirtyFlags & 0x2802L) != 0) {

            // Passes both the previous and the new reminder list to the view model's static
            // method. This runs before the selection write below, so in a pass where both masks
            // match, as with bit 0x2 or 0x2000, the index is applied after the spinner's entries
            // are replaced.
            com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel.setUsableRemindersToAdapter(this.myScheduleEventReminderTime, mOldViewModelUsableReminders, viewModelUsableReminders);
        }
        if ((dirtyFlags & 0x2003L) != 0) {

            // The index comes from the ObservableInt, or is 0 when it or the view model is
            // missing.
            this.myScheduleEventReminderTime.setSelection(viewModelReminderSelectionGet);
        }
        if ((dirtyFlags & 0x2022L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.myScheduleEventStartDate, viewModelStartDate);
        }
        if ((dirtyFlags & 0x2042L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.myScheduleEventStartTime, viewModelStartTime);
        }
        if ((dirtyFlags & 0x2006L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.timezoneDescription, viewModelTimeZoneHeaderText);
        }
        // Recorded only after the setTextChangedListener calls above have used the previous
        // values, so each call sees the watcher from the pass before.
        if ((dirtyFlags & 0x2000L) != 0) {

            mOldCallback35 = mCallback35;
            mOldCallback22 = mCallback22;
            mOldCallback21 = mCallback21;
        }
        if ((dirtyFlags & 0x2802L) != 0) {

            // Saved after the adapter call, and only in passes that made the call, so the stored
            // list is the one the spinner was last given.
            mOldViewModelUsableReminders = viewModelUsableReminders;
        }
    }
    /**
     * Handles every click callback. The source id set at construction selects the action. Each
     * case reads mViewModel once, does nothing while it is null, and passes the root view's
     * Context rather than the clicked view.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Three ids lead to each picker, so the label, arrow and border of a row behave the same.
        // Ids 16 and 17 add invitees and save. Ids 1, 2 and 15 belong to text watchers and match
        // no case here.
        switch(sourceId) {
            case 3: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;



                // A click that comes before setViewModel, or after it was given null, is ignored.
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModel.showStartDatePicker(getRoot().getContext());
                }
                break;
            }
            case 4: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModel.showStartDatePicker(getRoot().getContext());
                }
                break;
            }
            case 5: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModel.showStartDatePicker(getRoot().getContext());
                }
                break;
            }
            case 6: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    // Ids 6, 7 and 8 all open the start time picker.
                    viewModel.showStartTimePicker(getRoot().getContext());
                }
                break;
            }
            case 7: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModel.showStartTimePicker(getRoot().getContext());
                }
                break;
            }
            case 8: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModel.showStartTimePicker(getRoot().getContext());
                }
                break;
            }
            case 9: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    // Ids 9, 10 and 11 all open the end date picker.
                    viewModel.showEndDatePicker(getRoot().getContext());
                }
                break;
            }
            case 10: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModel.showEndDatePicker(getRoot().getContext());
                }
                break;
            }
            case 11: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModel.showEndDatePicker(getRoot().getContext());
                }
                break;
            }
            case 12: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    // Ids 12, 13 and 14 all open the end time picker.
                    viewModel.showEndTimePicker(getRoot().getContext());
                }
                break;
            }
            case 13: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModel.showEndTimePicker(getRoot().getContext());
                }
                break;
            }
            case 14: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModel.showEndTimePicker(getRoot().getContext());
                }
                break;
            }
            case 16: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    // Source 16 comes only from the add-invitees view.
                    viewModel.onAddInvitees(getRoot().getContext());
                }
                break;
            }
            case 17: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    // Source 17 comes from the submit button. The same onSave call serves both new
                    // and existing items; only the button label differs.
                    viewModel.onSave(getRoot().getContext());
                }
                break;
            }
        }
    }
    /**
     * Pushes edited text back into the view model by source id: 1 for the title field, 2 for
     * location and 15 for description. With a null view model the edit is dropped, and any other
     * id matches no case.
     */
    @Override
    public final void _internalCallbackOnTextChanged(int sourceId , java.lang.String callbackArg_0) {
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // viewModel
                com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = (viewModel) != (null);




                if (viewModelJavaLangObjectNull) {




                    // Text typed in the name field becomes the view model's title, which is bound
                    // back into the same field under mask 0x200a.
                    viewModel.setTitle(callbackArg_0);
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // viewModel
                com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = (viewModel) != (null);




                if (viewModelJavaLangObjectNull) {




                    // Text typed in the location field becomes the view model's location, which is
                    // bound back under mask 0x2012.
                    viewModel.setLocation(callbackArg_0);
                }
                break;
            }
            case 15: {
                // localize variables for thread safety
                // viewModel
                com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = (viewModel) != (null);




                if (viewModelJavaLangObjectNull) {




                    // Text typed in the description field becomes the view model's description,
                    // which is bound back under mask 0x2202.
                    viewModel.setDescription(callbackArg_0);
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
