/*
 * Hosts the custom schedule item form. onCreate builds the view model through a saved-state
 * factory whose defaults are the fragment arguments with the event and the reminder labels added.
 * The view then inflates the data-bound layout and wires its buttons and reminder spinner to the
 * view model. While started, the fragment listens for local broadcasts that open the attendee
 * picker, report the user as blocked, or report an updated schedule, which ends the activity with
 * RESULT_OK. Picked attendees come back through onActivityResult into viewModel.selectedAttendees.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Reminder
import com.pelnenix.bearing.databinding.DialogEditCustomScheduleEventBinding

/**
 * Form for creating or editing a personal appointment or "block off time"
 * (dialog_edit_custom_schedule_event), bound to [EditCustomScheduleItemViewModel]. The launching
 * extras (see EditScheduleItemIntentBuilder) become the view model's saved state; the event extra
 * "com.pelnenix.activeEvent" is stored as "event" and the reminder choices as "reminderIntervals".
 */
class EditCustomScheduleItemFragment : Fragment() {

    /**
     * Created in onCreate, so it is ready before onCreateView reads usableReminders.
     */
    private lateinit var viewModel: EditCustomScheduleItemViewModel
    /**
     * Valid only between onCreateView and onDestroyView; it is cleared there so the fragment stops
     * holding the destroyed view.
     */
    private var binding: DialogEditCustomScheduleEventBinding? = null

    /**
     * Registered in onStart and unregistered in onStop, so broadcasts are handled only while the
     * fragment is started.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_CHOOSE_ATTENDEES -> {
                    // The picker intent is built from the broadcast's extras, so a broadcast
                    // without extras is ignored.
                    val extras = intent.extras ?: return
                    @Suppress("DEPRECATION")
                    startActivityForResult(AttendeePickerActivity.buildAttendeePickerIntent(context, extras), PICK_ATTENDEES_REQUEST)
                }
                ACTION_USER_BLOCKED -> showRemovedFromEventDialog()
                ACTION_SCHEDULE_UPDATED -> activity?.let {
                    // Forwards all of the broadcast's extras as the activity result before
                    // finishing.
                    it.setResult(Activity.RESULT_OK, Intent().putExtras(intent))
                    it.finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory uses these defaults only when there is no saved state; after recreation the
        // saved values win.
        val defaults = buildDefaultState(arguments)
        // A custom factory is needed because the view model takes the SavedStateHandle in its
        // constructor.
        viewModel = ViewModelProvider(this, object : AbstractSavedStateViewModelFactory(this, defaults) {
            override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
                @Suppress("UNCHECKED_CAST")
                return EditCustomScheduleItemViewModel(handle) as T
            }
        })[EditCustomScheduleItemViewModel::class.java]
    }

    private fun buildDefaultState(arguments: Bundle?): Bundle {
        // A copy, so the fragment's own arguments Bundle is not changed.
        val state = Bundle(arguments ?: Bundle())
        @Suppress("DEPRECATION")
        val event: Event? = state.getParcelable(ACTIVE_EVENT) ?: Event.getSelectedEvent()
        // The event is moved under the view model's EVENT key, so no copy stays under the extra's
        // key.
        state.remove(ACTIVE_EVENT)
        state.putParcelable(EditCustomScheduleItemViewModel.EVENT, event)
        state.putStringArrayList(EditCustomScheduleItemViewModel.REMINDER_INTERVALS, reminderIntervalLabels())
        return state
    }

    /**
     * Labels of the reminder choices, in the index order of Reminder.reminderIntervalMinutesForIndex.
     */
    private fun reminderIntervalLabels(): ArrayList<String> {
        val labels = ArrayList<String>()
        // Builds REMINDER_OPTION_COUNT labels, for indices 0 to 4.
        for (index in 0 until REMINDER_OPTION_COUNT) {
            val minutes = Reminder.reminderIntervalMinutesForIndex(index)
            labels.add(
                when {
                    // Index 0 always gets the no-reminder label, whatever its minutes are;
                    // negative minutes are treated the same.
                    index == 0 || minutes < 0 -> getString(R.string.reminder_option_none)
                    minutes == 0 -> getString(R.string.reminder_option_at_start)
                    // Whole hours use the hours plural: e.g. 120 minutes gives quantity 2, while
                    // 90 minutes falls through to the minutes plural with 90.
                    minutes % 60 == 0 -> resources.getQuantityString(R.plurals.reminder_option_hours, minutes / 60, minutes / 60)
                    else -> resources.getQuantityString(R.plurals.reminder_option_minutes, minutes, minutes)
                }
            )
        }
        return labels
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding: DialogEditCustomScheduleEventBinding =
            DataBindingUtil.inflate(inflater, R.layout.dialog_edit_custom_schedule_event, container, false)
        this.binding = binding
        binding.lifecycleOwner = viewLifecycleOwner
        // The spinner lists the view model's usable reminders, copied into a new list for the
        // adapter.
        binding.myScheduleEventReminderTime.adapter =
            ArrayAdapter<String>(inflater.context, android.R.layout.simple_spinner_dropdown_item, ArrayList(viewModel.usableReminders))
        // Spinner selections go straight to the view model.
        binding.myScheduleEventReminderTime.onItemSelectedListener = viewModel
        binding.setViewModel(viewModel)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val titleId = EditCustomScheduleItemViewModel.getAddOrEditTitle(viewModel.event)
        // -1 means no title applies, and the activity keeps its current one.
        if (titleId != -1) {
            activity?.setTitle(titleId)
        }
        binding?.dialogMyScheduleCustomEventButtonSubmit?.setOnClickListener { viewModel.onSave(it.context) }
        binding?.myScheduleEventAddInvitees?.setOnClickListener { viewModel.onAddInvitees(it.context) }
        binding?.myScheduleEventInvitees?.setOnClickListener { viewModel.onAddInvitees(it.context) }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(ACTION_CHOOSE_ATTENDEES).apply {
            addAction(ACTION_USER_BLOCKED)
            addAction(ACTION_SCHEDULE_UPDATED)
        }
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, filter)
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the registration in onStart.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick that returns data replaces the selection; a cancelled picker
        // leaves it as it was.
        if (requestCode == PICK_ATTENDEES_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            @Suppress("DEPRECATION")
            val selected: ArrayList<Attendee>? = data.getParcelableArrayListExtra("selectedAttendees")
            // A result without the selectedAttendees extra clears the selection to an empty list.
            viewModel.selectedAttendees = selected ?: arrayListOf()
        }
    }

    private fun showRemovedFromEventDialog() {
        // Returns without a dialog when the fragment is no longer attached.
        val context = context ?: return
        AlertDialog.Builder(context)
            .setTitle(R.string.schedule_removed_from_event_title)
            .setMessage(R.string.schedule_removed_from_event_message)
            .setPositiveButton(android.R.string.ok) { _, _ -> activity?.finish() }
            .show()
    }

    companion object {
        private const val ACTIVE_EVENT = "com.pelnenix.activeEvent"
        private const val ACTION_CHOOSE_ATTENDEES = "com.pelnenix.create_or_edit_appointment.chooseAttendees"
        private const val ACTION_USER_BLOCKED = "com.pelnenix.create_or_edit_appointment.userBlocked"
        private const val ACTION_SCHEDULE_UPDATED = "com.pelnenix.schedule.updated"
        /**
         * Request code that links the picker launch to its result in onActivityResult.
         */
        private const val PICK_ATTENDEES_REQUEST = 903
        /**
         * Number of reminder choices that reminderIntervalLabels builds.
         */
        private const val REMINDER_OPTION_COUNT = 5
    }
}
