/*
 * Holds one appointment for data binding and keeps its accept/decline state in step with the
 * server. loadData builds the Appointment through AppointmentDataModel on a background thread
 * while dataLoading is true; restoreState instead takes it from a saved Bundle. Both paths attach
 * a callback to the appointment's appointmentState. When a binding or
 * AppointmentDetailMainSectionViewModel sets that state, updateAppointmentState copies it to the
 * user's own attendee entry and sends it through MyScheduleHandler. deleteAppointment removes the
 * item through My Schedule, posts an AppointmentStatusChangeEvent and finishes the activity.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.databinding.Observable;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;

import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.newrelic.agent.android.instrumentation.Instrumented;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("WeakerAccess")
@Instrumented
public class AppointmentViewModel {
    String TAG = AppointmentViewModel.class.getSimpleName();
    /**
     * Holds null until loading or restoring completes.
     */
    public ObservableField<Appointment> appointment = new ObservableField<>();
    public ObservableBoolean dataLoading = new ObservableBoolean(false);
    /**
     * Identifies the schedule item for loading, server updates and deletion.
     */
    final String oid;
    final AppointmentDataModel dataModel;
    private MyScheduleHandler handler = new MyScheduleHandler();

    public AppointmentViewModel(String oid, AppointmentDataModel dataModel) {
        this.oid = oid;
        this.dataModel = dataModel;
    }

    /**
     * Each call makes a fresh callback attached to one Appointment instance, so a reloaded
     * appointment gets its own.
     */
    final Observable.OnPropertyChangedCallback getAppointmentStateChangedCallback() {
        return new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                // Setting the same state again inside updateAppointmentState does not loop, since
                // ObservableField only notifies when the new value differs from the one it holds.
                updateAppointmentState(appointment.get().appointmentState.get());
            }
        };
    }

    /**
     * Loads appointment data from CompassModel with the provided object id.
     *
     * @param reload allows reload to be interrupted if data is already loaded.
     */
    public void loadData(boolean reload) {
        // Skips loading when an appointment is already held, unless reload is true.
        if (appointment.get() == null || reload) {

            // The thread-pool executor lets this run alongside other AsyncTasks instead of queuing
            // behind them.
            new AsyncTask<Void, Void, Appointment>() {
                @Override
                protected Appointment doInBackground(Void... params) {
                    return dataModel.createAppointment(oid);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    dataLoading.set(true);
                }

                @Override
                protected void onPostExecute(Appointment appt) {
                    super.onPostExecute(appt);
                    dataLoading.set(false);
                    appointment.set(appt);
                    // createAppointment returns null for an unknown oid, so no callback is added then.
                    if (appointment.get() != null) {
                        appointment.get().appointmentState.addOnPropertyChangedCallback(getAppointmentStateChangedCallback());
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void restoreState(Bundle bundle) {
        if(bundle != null) {
            // Reads the parcel that saveInstanceState wrote under the same "data" key; a null
            // bundle leaves the current value untouched.
            this.appointment.set(bundle.getParcelable("data"));
            if(appointment.get() != null) {
                appointment.get().appointmentState.addOnPropertyChangedCallback(getAppointmentStateChangedCallback());
            }
        }
    }

    public void saveInstanceState(Bundle bundle) {
        bundle.putParcelable("data", getData());
    }

    /**
     * Updates the appointment state and notifies the server
     *
     * @param state new state of the overall appointment
     */
    public void updateAppointmentState(ScheduleItemInvitee.State state) {
        // Requires a loaded appointment; with none, get() returns null and this line throws.
        appointment.get().appointmentState.set(state);

        AppointmentAttendee self =  appointment.get().getSelf();
        if(self != null) {
            self.appointmentState.set(state);
        }

        // Sent with this view model's oid and the signed-in user's ident, after the local values
        // are set.
        handler.updateInviteeAsync(oid, User.getInstance().getIdent(), state, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
    }

    /**
     * @return the internal model for the view.
     */
    public Appointment getData() {
        return appointment != null ? appointment.get() : null;
    }

    /**
     * Deletes the current schedule item immediately
     *
     * @param activity context
     */
    public void deleteAppointment(@Nullable Activity activity) {
        new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... oid) {
                // The oid parameter here is the varargs passed to execute, not the field.
                if (oid == null || oid.length == 0) {
                    return false;
                }
                ScheduleItem sc = SyncObject.findFirstByOid(ScheduleItem.class, oid[0]);
                if (sc == null) {
                    return false;
                }

                // Through My Schedule, so the server deletes it too and not only this device.
                if (MyScheduleHandler.removeFromSchedule(sc) != 0) {
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Runs whatever the result, so listeners are notified and the activity closes even
                // when nothing was deleted.
                EventBus.getDefault().post(new AppointmentStatusChangeEvent(ScheduleItem.class.getSimpleName(), oid));
                if (activity != null) {
                    activity.finish();
                }
            }
        }.execute(oid);
    }
}
