/*
 * Shows one appointment in a scroll view built in code, and rebuilds its rows from the view model
 * whenever the view model's appointment property changes. onCreate makes the view model from the
 * "oid" argument and restores its state, onViewCreated subscribes and starts a load, and
 * onDestroyView unsubscribes and drops the views so late callbacks do nothing. The options menu is
 * rebuilt after every render because edit and delete depend on the loaded appointment. A
 * successful edit triggers a reload.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Observable;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.eventguide.myschedule.EditScheduleItemIntentBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.databinding.AppointmentDetailRowAttendeesBinding;
import com.pelnenix.bearing.databinding.ViewAppointmentDetailMainSectionBinding;

import java.util.List;

/**
 * Detail of an appointment (nx://detail?tableName=schedule_items&oid=..): name, time, location,
 * accept / decline for an invitee, the requesters and the invitees with their answers. The
 * organizer of an editable appointment can edit or delete it from the menu.
 */
public class AppointmentDetailFragment extends Fragment {

    /**
     * Menu item ids, compared only in onOptionsItemSelected; they are added without a group or
     * order.
     */
    private static final int MENU_DELETE = 1;
    private static final int MENU_EDIT = 2;
    /**
     * Request code for the edit screen; onActivityResult reloads only when this code comes back
     * with RESULT_OK.
     */
    private static final int EDIT_REQUEST = 1234;

    private AppointmentViewModel viewModel;
    private LinearLayout content;
    private ProgressBar progressBar;

    /**
     * Posting through content moves the rebuild onto the UI thread, whatever thread raised the
     * change, and runs it after the current callback returns; a null content means the view is
     * gone and the change is ignored.
     */
    private final Observable.OnPropertyChangedCallback appointmentChanged = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (content != null) {
                content.post(AppointmentDetailFragment.this::showAppointment);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A missing arguments bundle gives a null oid, which is handed to the view model
        // unchanged.
        String oid = getArguments() != null ? getArguments().getString("oid") : null;
        viewModel = new AppointmentViewModel(oid, new AppointmentDataModel());
        // Restoring here, before onViewCreated, lets the first render use data already held
        // without waiting for the load.
        viewModel.restoreState(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The progress bar sits above content in one column; showAppointment hides it on the first
        // render, whether or not an appointment was found.
        ScrollView scrollView = new ScrollView(inflater.getContext());
        scrollView.setId(R.id.appointment_detail_scroll);
        LinearLayout column = new LinearLayout(inflater.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        progressBar = new ProgressBar(inflater.getContext());
        column.addView(progressBar);
        content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        column.addView(content);
        scrollView.addView(column);
        return scrollView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subscribing before loadData means a result delivered during the load still reaches
        // showAppointment.
        viewModel.appointment.addOnPropertyChangedCallback(appointmentChanged);
        // Data kept from saved state is shown at once and then refreshed by the load below.
        if (viewModel.getData() != null) {
            showAppointment();
        }
        viewModel.loadData(false);
    }

    @Override
    public void onDestroyView() {
        // Without removing the callback the view model would keep posting to a destroyed view;
        // nulling content makes any showAppointment already posted return at once.
        viewModel.appointment.removeOnPropertyChangedCallback(appointmentChanged);
        content = null;
        progressBar = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        viewModel.saveInstanceState(outState);
    }

    private void showAppointment() {
        // A post can run after onDestroyView or after the fragment is detached, so both are
        // checked before touching views or the activity.
        if (content == null || !isAdded()) {
            return;
        }
        Appointment appointment = viewModel.getData();
        progressBar.setVisibility(View.GONE);
        // Every render starts from an empty column, so repeated changes replace the rows instead
        // of adding them again.
        content.removeAllViews();
        if (appointment == null) {
            // No appointment leaves the screen empty, with the progress bar already hidden.
            return;
        }
        if (!TextUtils.isEmpty(appointment.getName())) {
            requireActivity().setTitle(appointment.getName());
        }
        LayoutInflater inflater = LayoutInflater.from(content.getContext());

        ViewAppointmentDetailMainSectionBinding main = ViewAppointmentDetailMainSectionBinding.inflate(inflater, content, false);
        main.setViewModel(AppointmentDetailMainSectionViewModel.newInstance(appointment));
        // Accept and decline are offered only to an invitee: a user who requested the appointment,
        // or one with no self attendee, sees no status row.
        boolean canAnswer = !appointment.isSelfRequester() && appointment.getSelf() != null;
        main.appointmentStatusContainer.setVisibility(canAnswer ? View.VISIBLE : View.GONE);
        main.executePendingBindings();
        content.addView(main.getRoot());

        // Requesters come first, then the invitees; each list adds its header only when it has
        // rows.
        addAttendees(inflater, getString(R.string.appointment_detail_requesters_title), appointment.getAppointmentRequesters());
        addAttendees(inflater, getString(R.string.appointment_detail_attendees_title), appointment.getAppointmentAttendees());
        // Forces onCreateOptionsMenu to run again now that the appointment is known.
        requireActivity().invalidateOptionsMenu();
    }

    private void addAttendees(LayoutInflater inflater, String title, List<AppointmentAttendee> attendees) {
        // A null or empty list adds nothing, not even the header.
        if (attendees == null || attendees.isEmpty()) {
            return;
        }
        View header = inflater.inflate(R.layout.view_detail_section_header, content, false);
        ((TextView) header.findViewById(R.id.view_detail_section_header_title)).setText(title);
        content.addView(header);
        for (AppointmentAttendee attendee : attendees) {
            AppointmentDetailRowAttendeesBinding row = AppointmentDetailRowAttendeesBinding.inflate(inflater, content, false);
            row.setViewModel(AppointmentAttendeeViewModel.newInstance(attendee));
            row.executePendingBindings();
            content.addView(row.getRoot());
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Appointment appointment = viewModel.getData();
        // Edit and delete appear only for an editable appointment the user requested; before the
        // data loads the menu stays empty.
        if (appointment != null && appointment.isEditable() && appointment.isSelfRequester()) {
            menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.universal_edit);
            menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.universal_delete);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Delete is handed to the view model with the current activity, which may be null once
        // detached, and needs no loaded appointment.
        if (item.getItemId() == MENU_DELETE) {
            viewModel.deleteAppointment(getActivity());
            return true;
        }
        Appointment appointment = viewModel.getData();
        // Edit opens the schedule item editor for the selected event, with this appointment's type
        // and oid; if the builder returns no intent, the tap is still consumed.
        if (item.getItemId() == MENU_EDIT && appointment != null) {
            Intent intent = EditScheduleItemIntentBuilder.newInstance(Event.getSelectedEvent(), appointment.getAppointmentType())
                    .scheduleItem(appointment.getOid()).build(requireContext());
            if (intent != null) {
                startActivityForResult(intent, EDIT_REQUEST);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_REQUEST && resultCode == Activity.RESULT_OK) {
            // A cancelled edit leaves the shown data as it is.
            viewModel.loadData(true);
        }
    }
}
