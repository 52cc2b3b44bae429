/*
 * Backs a form that creates or edits a custom schedule item for one event, keeping every form
 * value in a SavedStateHandle so it survives recreation. On creation it loads the stored item and
 * its non-organizer invitees on an IO dispatcher, unless the saved state already holds user edits.
 * It then fills in default times and reminder options. Bindings read formatted strings and are
 * told of changes through the view model's own PropertyChangeRegistry. Date and time pickers write
 * through the start and end setters, which keep the end after the start and recompute reminders.
 * Saving writes on IO, then sends local broadcasts.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.annotation.Keep
import androidx.databinding.Bindable
import androidx.databinding.BindingAdapter
import androidx.databinding.Observable
import androidx.databinding.ObservableInt
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.BR
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDataModel
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleSyncHelper
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.TimeZoneViewModel
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Reminder
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.SimpleTextWatcher
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback
import com.pelnenix.bearing.net.httpclient.HttpHeaders
import com.pelnenix.util.CCLogger
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.asSequence
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.date.DateUtility
import com.pelnenix.util.greaterThan
import com.pelnenix.util.greaterThanOrEqual

import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Needs EVENT in the saved state, since requireNotNull throws without it, and REMINDER_INTERVALS,
 * since the !! throws without it. It implements Observable by hand, so bindings learn of changes
 * only through notifyPropertyChanged. It is also the spinner's item-selected listener.
 */
@Keep
class EditCustomScheduleItemViewModel(
    private val savedStateHandle: SavedStateHandle
) :
    TimeZoneViewModel(
        requireNotNull(savedStateHandle.get<Event>(EVENT))
    ),
    Observable,
    AdapterView.OnItemSelectedListener{

    /**
     * Holds the binding callbacks added and removed below; notifyPropertyChanged sends each change
     * to them with this view model as the sender.
     */
    private val propertyChangeRegistry : PropertyChangeRegistry = PropertyChangeRegistry()

    private val scheduleHandler : MyScheduleHandler = MyScheduleHandler()

    /**
     * Full ordered list of reminder labels; adjustReminder exposes a leading part of it as
     * usableReminders, and reminderSelection indexes into that part.
     */
    private val intervals: ArrayList<String> = savedStateHandle.get<ArrayList<String>>(REMINDER_INTERVALS)!!

    /**
     * Falls back to the schedule-view context when the state has no value under this key; the
     * value is passed to analytics and to ReminderManager on save.
     */
    private val editContext = savedStateHandle.getOrPut<TrackedParameterContext>(
        "editContextKey",
        TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW)


    /**
     * Holds the full interval list until adjustReminder trims it; the "reminders" binding adapter
     * copies it into the spinner's adapter.
     */
    @Bindable
    var usableReminders : List<String> = intervals
    /**
     * Position chosen in the spinner within usableReminders; it is reset to 0 each time the
     * options are recomputed and is read by ReminderManager on save.
     */
    val reminderSelection: ObservableInt = ObservableInt(0)

    /**
     * Receives the title once loading finishes, and only when that title is non-empty.
     */
    val titleObserver: MutableLiveData<String> = MutableLiveData<String>()


    /**
     * Read and written through savedStateHandle, like location and description below.
     */
    @get:Bindable
    var title: String? by savedStateHandle

    @get:Bindable
    var location: String? by savedStateHandle

    @get:Bindable
    var description: String? by savedStateHandle


    /**
     * A missing or empty oid marks a new item, as isNewScheduleItem reports.
     */
    private val scheduleItemOid: String? get() =  savedStateHandle.get<String>("oid")

    init {
        // The item lookup and the invitee query run on Dispatchers.IO; the state updates and
        // notifications after them run back in viewModelScope's dispatcher.
        viewModelScope.launch {
            // Only load the stored item when no edits have been saved in the state yet
            val scheduleItem: ScheduleItem? = scheduleItemOid?.takeIf { it.isNotEmpty() && noUserChangesPresent }?.let {
                // Yields null when no stored item has this oid, which then takes the new-item
                // branch.
                withContext(Dispatchers.IO) { SyncObject.findFirstByOid(ScheduleItem::class.java, it) }
            }

            // For a new item, or when edits were restored, only a prepopulated invitee is applied;
            // remove consumes it so a later recreation does not add it again.
            if (scheduleItem == null) {
                savedStateHandle.remove<Attendee>(PREPOPULATE_INVITEE)?.let {
                    selectedAttendees = arrayListOf(it)
                }
            } else {
                // Loads the item's invitees except the organizer, sorted case-insensitively by
                // last name, first name and suffix, with nulls sorted as empty. They become
                // immutableAttendees, which are passed to the picker as fixed entries.
                val attendees = withContext(Dispatchers.IO) {
                    // An unavailable database makes the result null, so immutableAttendees is set
                    // to null.
                    val database = StorageManager.getInstance().writableDatabase ?: return@withContext null
                    val builder = database.sqLiteQueryBuilder
                    builder.setTables(AppointmentDataModel.SCHEDULE_INVITEES_ATTENDEE_TABLE)
                    builder.setProjectionMap(AppointmentDataModel.appointmentAttendeeProjectionMap)
                    val cursor = builder.query(
                        null,
                        "schedule_item_oid = ? AND is_organizer = 0",
                        arrayOf(scheduleItem.oid),
                        null,
                        null,
                        "COALESCE(last_name,'') COLLATE NOCASE ASC, COALESCE(first_name,'') COLLATE NOCASE ASC, COALESCE(suffix,'') COLLATE NOCASE ASC"
                    )
                    // Copies each row into ContentValues to build an Attendee.
                    cursor.asSequence().map {
                        val values = ContentValues()
                        DatabaseUtils.cursorRowToContentValues(it, values)
                        Attendee(values)
                    }.toList()
                }
                immutableAttendees = attendees?.toTypedArray()
            }

            // Writes the stored times straight into the state, bypassing the setters, so the
            // stored end is not moved and reminders are not recomputed twice here.
            scheduleItem?.let {
                savedStateHandle.set(START_DATETIME, it.startDatetime)
                savedStateHandle.set(END_DATETIME, it.endDatetime)
            }

            // With no start known, the start comes from a positive SUGGESTED_STARTTIME, or
            // otherwise from the current time in the event's zone. It is normalized, and the
            // setter then adds a one-hour end and reminders. A known start only recomputes the
            // reminder options.
            val currentStartDateTime = startDateTime
            if (currentStartDateTime == null) {
                (savedStateHandle.remove<Long>(SUGGESTED_STARTTIME)?.takeIf { it > 0L }?.let {
                    // remove consumes the suggestion so it is applied once.
                    eventCalendar.apply { timeInMillis = it }.time
                } ?: run {
                    CCLogger.warn(TAG, "onCreateView: ", "start datetime null while initializing view")
                    eventCalendar.time
                }).let { startDateTime = normalizeStartTime(it) }
            } else {
                adjustReminder(currentStartDateTime)
            }

            scheduleItem?.let {
                title = it.name
                location = it.location
                description = it.note
            }

            title.takeUnless { it.isNullOrEmpty() }?.let { titleObserver.value = it }

            // BR._all makes bindings refresh every property at once after loading.
            notifyPropertyChanged(BR._all)
        }
    }

    /**
     * The TimeZoneViewModel selection mirrors the start; writes are ignored.
     */
    override var selectedDate: Date?
                get() = startDateTime
                set(date) {}

    /**
     * A new Calendar in the preferred zone on each call; it is used for display and for the
     * pickers.
     */
    private val preferredCalendar: Calendar
        get() {
            return Calendar.getInstance(preferredTimeZone)
        }

    /**
     * Attendees already on the stored item, kept in the saved state; the setter refreshes the
     * invitees text.
     */
    internal var immutableAttendees: Array<Attendee>?
        get() = savedStateHandle.get<Array<Attendee>>(IMMUTABLE_ATTENDEES)
        set(value) {
            savedStateHandle.set(IMMUTABLE_ATTENDEES, value)
            notifyPropertyChanged(BR.invitees)
        }

    /**
     * A null assignment is stored as an empty list, so after the first set the getter returns
     * non-null.
     */
    internal var selectedAttendees : ArrayList<Attendee>?
        get() = savedStateHandle.get<ArrayList<Attendee>>(SELECTED_ATTENDEES)
        set(value) {
            savedStateHandle.set(SELECTED_ATTENDEES, value ?: arrayListOf())
            notifyPropertyChanged(BR.invitees)
        }

    @get:Bindable
    val isNewScheduleItem: Boolean get() = scheduleItemOid.isNullOrEmpty()

    /**
     * True only while none of importantKeys is present in the state. Init uses it so that restored
     * edits are not overwritten by database values. Init's own write of START_DATETIME makes it
     * false afterwards.
     */
    private val noUserChangesPresent: Boolean
        get() = savedStateHandle.keys().none { importantKeys.contains(it) }

    /**
     * The setter stores the start. When the end is missing or not after the start, it sets the end
     * one hour later in the event's zone. For example, a start of 10:00 with an end of 9:30 moves
     * the end to 11:00. It then recomputes reminders and the zone header. The start strings are
     * notified even when the value is null.
     */
    var startDateTime: Date?
        get() = savedStateHandle[START_DATETIME]
        internal set(eventStartDateTime) {
            savedStateHandle.set(START_DATETIME, eventStartDateTime)

            if (eventStartDateTime != null) {
                val endDateTime = endDateTime
                // set end date if none has been selected or end date is not after start date
                if (endDateTime == null || eventStartDateTime.compareTo(endDateTime) >= 0) {
                    val calendar = eventCalendar
                    calendar.time = eventStartDateTime
                    calendar.add(Calendar.HOUR_OF_DAY, 1)
                    // Goes through the endDateTime setter, which accepts the value because it is
                    // now after the start.
                    this.endDateTime = calendar.time
                }

                adjustReminder(eventStartDateTime)
                notifyPropertyChanged(BR.timeZoneHeaderText)
            }

            notifyPropertyChanged(BR.startTime)
            notifyPropertyChanged(BR.startDate)
        }

    /**
     * Null when there is no start; it is formatted in the preferred zone, as is startTime below.
     */
    @get:Bindable
    val startDate: String?
        get() =  if (startDateTime == null) null else startDateTime!!.let { toDateString(it) }

    @get:Bindable
    val startTime : String?
        get() = if (startDateTime == null) null else startDateTime!!.let { toTimeString(it) }

    /**
     * The end is accepted only when a start exists and the end is not before it; an equal end is
     * allowed. Otherwise the end is cleared and the start is moved to the requested time, whose
     * setter adds one hour. For example, start 14:00 and chosen end 13:00 give start 13:00 and end
     * 14:00.
     */
    var endDateTime: Date?
        get() {
            return savedStateHandle[END_DATETIME]
        }
        internal set(eventEndDateTime) {
            // Ensure end date time is not before start datetime.
            val startDateTime = startDateTime
            // The !! requires a non-null end whenever a start exists.
            if (startDateTime != null && startDateTime.compareTo(eventEndDateTime!!) <= 0) {
                savedStateHandle.set(END_DATETIME, eventEndDateTime)
                notifyPropertyChanged(BR.endTime)
                notifyPropertyChanged(BR.endDate)
            } else {
                savedStateHandle.set(END_DATETIME, null)
                this.startDateTime = eventEndDateTime
            }
        }

    /**
     * Null when there is no end; it is formatted in the preferred zone, as is endTime below.
     */
    @get:Bindable
    val endDate: String?
        get() =  if (endDateTime == null) null else endDateTime!!.let { toDateString(it) }

    @get:Bindable
    val endTime : String?
        get() = if (endDateTime == null) null else endDateTime!!.let { toTimeString(it) }


    @Bindable
    override fun getTimeZoneHeaderText(): String? {
        return super.getTimeZoneHeaderText()
    }

    /**
     * The spinner position maps directly to an index in usableReminders.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        reminderSelection.set(position)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        reminderSelection.set(0)
    }

    /**
     * Returns how many of the reminder intervals can still be offered for an item starting at
     * [startTime], measured from [now].
     */
    private fun getUsableReminderOptions(startTime: Date, now: Date):Int {

        val differenceInMinutes = DateUtility.differenceInMinutes(startTime, now)
        // Checks indexes 4 down to 1 and takes the first one, the highest, whose interval minutes
        // fit within the difference. It adds 1 to that index, or returns 1 when none fit, giving 1
        // to 5. If index 2 fits but index 3 does not, the result is 3, so three options are
        // offered.
        return ((4 downTo 1).firstOrNull { differenceInMinutes >= Reminder.reminderIntervalMinutesForIndex(it) } ?: 0) + 1

    }

    /**
     * Dates other than today are moved to 08:00, while today keeps its time. Seconds and
     * milliseconds are always cleared. For example, tomorrow 15:37:12 becomes tomorrow 08:00:00,
     * and today 15:37:12 becomes 15:37:00.
     */
    internal fun normalizeStartTime(defaultStartDateTime:Date):Date {

        val calendar = eventCalendar
        calendar.time = defaultStartDateTime
        if (!DateUtility.isToday(calendar)) {
            calendar.set(Calendar.HOUR_OF_DAY, 8)
            calendar.set(Calendar.MINUTE, 0)
        }

        // Clear milliseconds and seconds
        calendar.set(Calendar.SECOND,0)
        calendar.set(Calendar.MILLISECOND,0)
        return calendar.time
    }

    /**
     * Trims the options for this start, notifies bindings and resets the selection to the first
     * option. For a stored item with more than one option, it then restores the saved reminder's
     * position. That position is derived from the minutes between the reminder's start and its
     * fire date.
     */
    internal fun adjustReminder(startTime: Date) {
        // Takes the current time from eventCalendar.
        val now = eventCalendar.time
        val usableReminderOptions = getUsableReminderOptions(startTime, now)
        usableReminders = intervals.asSequence().take(usableReminderOptions).toList()

        notifyPropertyChanged(BR.usableReminders)

        reminderSelection.set(0)

        if (usableReminderOptions > 1) {
            // if this is an existing object

            if (!scheduleItemOid.isNullOrEmpty()) {
                val reminder = Reminder.reminderForOid(scheduleItemOid)
                if (reminder != null) {
                    val number = Reminder.reminderIntervalIndexForMinutes(DateUtility.absoluteDifferenceInMinutes(reminder!!.startDatetime, reminder!!.fireDate))
                    val index = number.toInt()

                    // An index past the trimmed list would name a missing option, so the selection
                    // stays at 0.
                    if (index < usableReminderOptions) {
                        reminderSelection.set(index)
                    }
                }
            }
        }
    }

    /**
     * A new Calendar in the event's own zone on each call, so callers may change it freely. It is
     * used for stored times and normalization, while preferredCalendar is used for display.
     */
    internal val eventCalendar: Calendar
        get() {
            return Calendar.getInstance(event.timeZone())
        }

    /**
     * Shows the first immutable attendee, or else the first selected one, plus a count of all
     * others from both lists. For example, "Ann Lee" with two immutable and one selected attendees
     * gives "Ann Lee, +2". With no name, it falls back to the no-invitees string.
     */
    @get:Bindable
    val invitees : String get() = (immutableAttendees?.firstOrNull() ?: selectedAttendees?.firstOrNull())?.let {
        val inviteeString = it.getOrderedDisplayName(Attendee.AttendeeDisplayOrder.fnln)
        val totalInvitees = (immutableAttendees?.size ?: 0) + (selectedAttendees?.size ?: 0)

        // Append remaining invitees count if there are more than one attendees assigned
        return@let if (inviteeString.isNullOrEmpty() || totalInvitees <= 1) {
            inviteeString
        } else {
            "$inviteeString, +${totalInvitees - 1}"
        }
    }.let { name ->
        if (name.isNullOrEmpty()) {
            ApplicationDelegate.getContext().getString(R.string.schedule_item_form_no_invitees)
        } else {
            name
        }
    }

    /**
     * Requires both the feature flag and the event's "native" appointment mode.
     */
    fun showAttendeesSection(): Boolean {
        return ApplicationSettings.isFeatureEnabled("attendee_appointments") && "native" == event.appointmentMode
    }

    /**
     * Applies the picked hour and minute to the original date in the preferred zone. The result is
     * then switched to the event's zone and routed through setDate.
     */
    internal fun getOnTimeSetListener(scheduleDate: ScheduleDate, date: Date): TimePickerDialog.OnTimeSetListener {

        return object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
                val calendar = preferredCalendar
                calendar.time = date
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendar.set(Calendar.MINUTE, minute)
                // The self-assignment makes Calendar compute the instant from the fields set in
                // the preferred zone; without it, those pending fields could be re-read in the
                // event's zone after the switch.
                calendar.timeInMillis = calendar.timeInMillis
                calendar.timeZone = event.timeZone()
                setDate(scheduleDate, calendar)
            }
        }
    }

    /**
     * Shows no dialog when the date is null; it starts from the hour and minute in the preferred
     * zone, matching the listener, on a 12-hour clock.
     */
    private fun showTimePickerDialog(scheduleDate: ScheduleDate, date: Date?, context: Context) {
        if (date != null) {
            val timePickerDialogListener = getOnTimeSetListener(scheduleDate, date)
            val dialogPickerCalendar = preferredCalendar
            dialogPickerCalendar.time = date
            val dialog = TimePickerDialog(
                context, timePickerDialogListener,
                dialogPickerCalendar.get(Calendar.HOUR_OF_DAY),
                dialogPickerCalendar.get(Calendar.MINUTE),
                false
            )
            dialog.show()
        }

    }

    /**
     * Routes through the property setters so the start and end rules and the reminder updates
     * apply.
     */
    private fun setDate(scheduleDate: ScheduleDate, newDate: Calendar) {
        when (scheduleDate) {
            ScheduleDate.DATE_START -> {
                startDateTime = newDate.time
            }
            ScheduleDate.DATE_END -> {
                endDateTime = newDate.time
            }
        }
    }

    /**
     * Works like the time listener, but for day, month and year; the month is the 0-based Calendar
     * value the dialog reports.
     */
    internal fun getOnDateSetListener(scheduleDate: ScheduleDate, date: Date): DatePickerDialog.OnDateSetListener {
        return object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                val calendar = preferredCalendar
                calendar.time = date
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.YEAR, year)
                // Forces the instant to be computed in the preferred zone before the zone changes,
                // as in the time listener.
                calendar.timeInMillis = calendar.timeInMillis
                calendar.timeZone = event.timeZone()
                setDate(scheduleDate, calendar)
            }
        }
    }

    /**
     * Shows no dialog when the date is null; its initial fields come from the preferred zone to
     * match the listener.
     */
    private fun showDatePickerDialog(scheduleDate: ScheduleDate, date: Date?, context: Context) {
        if (date != null) {

            val datePickerDialogListener = getOnDateSetListener(scheduleDate, date)
            val dialogPickerCalendar = preferredCalendar
            dialogPickerCalendar.time = date
            val dialog = DatePickerDialog(
                context, datePickerDialogListener,
                dialogPickerCalendar.get(Calendar.YEAR),
                dialogPickerCalendar.get(Calendar.MONTH),
                dialogPickerCalendar.get(Calendar.DAY_OF_MONTH)
            )
            // Hide the calendar view
            dialog.datePicker.calendarViewShown = false
            dialog.show()
        }
    }

    /**
     * Each of the four entry points passes which bound to change and its current value.
     */
    fun showStartDatePicker(context: Context) {
        showDatePickerDialog(ScheduleDate.DATE_START, startDateTime, context)
    }

    fun showStartTimePicker(context: Context) {
        showTimePickerDialog(ScheduleDate.DATE_START, startDateTime, context)
    }

    fun showEndDatePicker(context: Context) {
        showDatePickerDialog(ScheduleDate.DATE_END, endDateTime, context)
    }

    fun showEndTimePicker(context: Context) {
        showTimePickerDialog(ScheduleDate.DATE_END, endDateTime, context)
    }

    /**
     * Requires sign-in. The blocked-user check and the cap of 9 immutable attendees apply only
     * when the event has a non-empty oid. Otherwise it broadcasts a request carrying the fixed and
     * selected attendees, with empty lists substituted for nulls.
     */
    fun onAddInvitees(context: Context) {
        if (!AuthenticationHelper.isAuthenticated()) {
            showToast(context, R.string.schedule_new_schedule_item_invitee_alert_message)
            return
        }
        val eventOid = event.oid
        if (eventOid != null && !eventOid.isEmpty()) {
            val user = User.getInstance()
            if (user.isBlockedFromEvent(eventOid)) {
                showRemovedFromEventDialog(context)
                return
            }
            if (immutableAttendees != null && greaterThanOrEqual(immutableAttendees!!.size, 9)) {
                showToast(context, R.string.schedule_add_invitees_errors_max_reached)
                return
            }
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.pelnenix.create_or_edit_appointment.chooseAttendees").putExtras(
            AttendeePickerActivity.buildAttendeePickerBundle(
                AttendeePickerViewModel.Type.APPOINTMENT,
                immutableAttendees ?: emptyArray(),
                selectedAttendees ?: arrayListOf()))
        )
    }

    /**
     * A title is required; without one, only a toast is shown and nothing is saved.
     */
    fun onSave(context: Context) {
        if (title.isNullOrEmpty()) {
            showToast(context, R.string.schedule_new_schedule_item_activity_title_missing_alert_message)
        } else {
            save(context)
        }
    }

    /**
     * Both success and error add the new invitees to the handler. The offline toast appears only
     * for an offline error with invitees; every other outcome shows the created toast.
     */
    internal fun getAddToScheduleCallback(context:Context, invitees: List<ScheduleItemInvitee>):HttpClientResultCallback<Any> {
        return object:HttpClientResultCallback<Any> {
            override fun didStartRequest() {

            }
            override fun didFinishRequest(statusCode: Int, headers: HttpHeaders, response: Any) {
                scheduleHandler.addInvitees(invitees)
                showToast(context, getCreatedToast(event))
            }

            override fun didFinishWithError( hubError: HubError) {
                scheduleHandler.addInvitees(invitees)
                if (invitees.isNotEmpty() && hubError.statusCode === HubError.HubErrorCode.DEVICE_OFFLINE) {
                    showToast(context, R.string.appointment_offline_creation_toast)
                } else {
                    showToast(context, getCreatedToast(event))
                }
            }
        }
    }

    /**
     * Runs on IO from save. When an oid is present, the flag is true: the stored item is loaded,
     * or a new one is used if none is found, and it is marked user-updated. Otherwise a new item
     * gets the native type, edit and delete actions, and the added status.
     */
    fun addOrUpdateScheduleItem(context: Context): Pair<Boolean, ScheduleItem> {
        val isNewlyCreated = !scheduleItemOid.isNullOrEmpty()
        val item = scheduleItemOid.takeIf { isNewlyCreated }?.let { SyncObject.findFirstByOid(ScheduleItem::class.java, it) } ?: ScheduleItem()
        item.name = title
        item.note = description
        item.location = location
        item.startDatetime = startDateTime
        item.endDatetime = endDateTime
        if (isNewlyCreated) {
            item.setIsUserUpdated(true)

        } else {
            item.appointmentType = "native"
            item.availableActions = listOf<String?>("edit", "delete")

            item.saveWithStatus(ScheduleItem.Status.added)
        }
        val userIdent = User.getInstance().ident
        val scheduleItemOid = item.oid
        // Writes the selected attendees locally for this item; selectedAttendees may be null.
        val newInvitees = ScheduleItemInvitee.addAttendeesToScheduleItemInLocalDb(userIdent, scheduleItemOid, selectedAttendees)
        // With an oid, the handler updates the item and invitees, and analytics logs only when a
        // first invitee is added. Without one, the item goes to addToSchedule and is always
        // logged.
        if (isNewlyCreated) {
            scheduleHandler.updateScheduleItem(item)
            scheduleHandler.addInvitees(newInvitees)
            if ((immutableAttendees == null || immutableAttendees!!.isEmpty()) && selectedAttendees?.size?.let { greaterThan(it, 0) } == true) {
                AnalyticsEngine.logAppointment(item, editContext!!)
            }
        } else {
            MyScheduleSyncHelper.addToSchedule(item, getAddToScheduleCallback(context, newInvitees))
            AnalyticsEngine.logAppointment(item, editContext!!)
        }
        // A reminder failure is logged rather than thrown, so the save still returns and finishes.
        try {
            ReminderManager(context).dialogSelectedOptionAtIndexWithRemindable(
                reminderSelection.get(),
                item,
                editContext!!
            )
        } catch (e: Exception) {
            val message = String.format(
                "Error creating reminder for custom schedule item = %s. Error message = %s",
                item,
                e.localizedMessage
            )
            CCLogger.error(TAG, "addScheduleItem", message, e)
        }
        return Pair(isNewlyCreated, item)
    }

    /**
     * The write runs on IO, and the results return here. A true flag shows the updated toast and
     * sends status 2; otherwise status 1 is sent, and the created toast comes from the request
     * callback. Listeners of the my-schedule list are then notified.
     */
    private fun save(context: Context) {
        viewModelScope.launch {
            val (createdAppointment, item) = withContext(Dispatchers.IO) {
                addOrUpdateScheduleItem(context)
            }
            var newItemStatus = 1
            if (createdAppointment) {
                showToast(context, getUpdatedToast(event))
                newItemStatus = 2
            }
            finishWithStatus(context, item, newItemStatus)
            EventContentProvider.notifyForUri(
                EventContentProvider.buildListUri(
                    event,
                    "my-schedule"
                ).build(),
                event,
                context.contentResolver
            )
        }
    }

    /**
     * Broadcasts the status and the saved item to local listeners.
     */
    internal fun finishWithStatus(context: Context, item: ScheduleItem, status: Int) {

        val broadcastIntent = Intent("com.pelnenix.schedule.updated")
        broadcastIntent.putExtra("itemStatusKey", status)
        broadcastIntent.putExtra("addedScheduleItem", item)
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent)
    }

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback?) {
        propertyChangeRegistry.add(callback)
    }

    /**
     * Formats as weekday, short month, two-digit day and year in the preferred zone.
     */
    internal fun toDateString(date:Date):String {
        return DateUtility.formattedTimestamp("EEE, MMM dd, yyyy", date, preferredTimeZone)
    }

    /**
     * Formats as 12-hour time with an AM/PM marker in the preferred zone.
     */
    internal fun toTimeString(date:Date):String {
        return DateUtility.formattedTimestamp("h:mm a", date, preferredTimeZone)
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback?) {
        propertyChangeRegistry.remove(callback)
    }
    
    /**
     * Sends no payload to the callbacks.
     */
    private fun notifyPropertyChanged(value:Int) {
        propertyChangeRegistry.notifyCallbacks(this, value, null)
    }

    /**
     * Tells the shared picker and setDate code which bound to change.
     */
    enum class ScheduleDate {
        DATE_START,
        DATE_END
    }

    /**
     * Keys into the saved state; init reads EVENT and REMINDER_INTERVALS as required.
     */
    companion object {
        const val  EVENT: String ="event"
        const val  PREPOPULATE_INVITEE: String ="prepopulate_invitee"
        const val  IMMUTABLE_ATTENDEES:String = "immutableAttendees"
		const val SELECTED_ATTENDEES:String = "selectedAttendees"
		const val REMINDER_INTERVALS: String = "reminderIntervals"

		const val SUGGESTED_STARTTIME = "suggestedStartTime"
		const val TITLE = "title"
		const val LOCATION = "location"
		const val DESCRIPTION = "description"
		const val START_DATETIME = "startDateTime"
		const val END_DATETIME = "endDateTime"

        private val TAG = EditCustomScheduleItemViewModel::class.java.simpleName
        /**
         * The presence of any of these keys counts as a user change; the prepopulated invitee and
         * the suggested start are consumed instead.
         */
        private val importantKeys = arrayOf(TITLE, LOCATION, DESCRIPTION, START_DATETIME, END_DATETIME, IMMUTABLE_ATTENDEES, SELECTED_ATTENDEES)


        /**
         * Swaps the old watcher for the new one, so rebinding does not stack listeners.
         */
        @JvmStatic
		@BindingAdapter("textChangedListener")
        fun setTextChangedListener(textView:TextView, oldListener: SimpleTextWatcher?, textListener:SimpleTextWatcher?){
            textView.removeTextChangedListener(oldListener)
            textListener?.let { textView.addTextChangedListener(it) }
        }

        /**
         * Refills the spinner only when its adapter is an ArrayAdapter; otherwise nothing happens.
         * The old list is ignored.
         */
        @JvmStatic
        @BindingAdapter("reminders")
        fun setUsableRemindersToAdapter(spinner : Spinner, oldContent : List<String>?,  reminders: List<String>?){
            if(spinner.adapter is ArrayAdapter<*>){
                 val adapter = (spinner.adapter as? ArrayAdapter<String>)
                 adapter?.apply{
                     clear()
                     reminders?.let { addAll(it) }
                 }

            }
        }

        internal fun showToast(context: Context, messageId: Int) {
            Toast.makeText(context, messageId, Toast.LENGTH_SHORT)?.show()
        }

        /**
         * Sends a local broadcast signalling that the user is blocked from the event.
         */
        private fun showRemovedFromEventDialog(context: Context) {

            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.pelnenix.create_or_edit_appointment.userBlocked"))

        }

        /**
         * Returns -1 for a null event. The "other" mode throws; unknown modes get the form title.
         */
        fun getAddOrEditTitle(event:Event?):Int{
            var titleId = -1
            if (event != null) {
                val appointmentMode = event!!.appointmentMode
                titleId = when (appointmentMode) {
                    "other" -> throw IllegalStateException("Edit form should not be used when appointment mode is other")
                    "native" -> R.string.schedule_item_form_title
                    "none" -> R.string.schedule_block_off_time
                    else -> R.string.schedule_item_form_title
                }
            }
            return titleId
        }

        /**
         * Uses the same mode mapping as the title: "other" throws, "none" gets the block-off text,
         * and all other modes get the appointment text.
         */
        fun getCreatedToast(event:Event):Int {
            val appointmentMode = event.appointmentMode
            return when (appointmentMode) {
                "other" -> throw IllegalStateException("Edit form should not be used when appointment mode is other")
                "native" -> R.string.schedule_new_schedule_item_appointment_created
                "none" -> R.string.schedule_create_block_off_time_toast
                else -> R.string.schedule_new_schedule_item_appointment_created
            }
        }

        /**
         * Uses the same mapping for the updated toast.
         */
        fun getUpdatedToast(event:Event):Int {
            val appointmentMode = event.appointmentMode
            return when (appointmentMode) {
                "other" -> throw IllegalStateException("Edit form should not be used when appointment mode is other")
                "native" -> R.string.schedule_new_schedule_item_appointment_updated
                "none" -> R.string.schedule_update_block_off_time_toast
                else -> R.string.schedule_new_schedule_item_appointment_updated
            }
        }
    }

}
