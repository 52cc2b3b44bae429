/*
 * Wraps one oid in a Parcelable Request so it can be passed between components and rebuilt from a
 * parcel. Of its three outcome callbacks, success posts an AppointmentStatusChangeEvent naming
 * ScheduleItem and the oid, while failure and cancellation only log.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.util.CCLogger;

import org.greenrobot.eventbus.EventBus;

/**
 * The request to create the appointment with the given schedule item oid; it passes the login
 * handlers chained by {@link AppointmentRequirements} first. Once allowed, the screens showing
 * appointments are told to reload.
 */
public class CreateAppointmentRequest extends Request {

    private static final String TAG = CreateAppointmentRequest.class.getSimpleName();

    private final String oid;

    public CreateAppointmentRequest(String oid) {
        this.oid = oid;
    }

    /**
     * The base fields are read first and the oid last, mirroring writeToParcel; changing either
     * order would misread the parcel.
     */
    protected CreateAppointmentRequest(Parcel in) {
        readFromParcel(in);
        oid = in.readString();
    }

    public String getOid() {
        return oid;
    }

    @Override
    public void onRequestSucceeded() {
        // The event names the class by its simple name, so subscribers receive "ScheduleItem"
        // together with this oid.
        EventBus.getDefault().post(new AppointmentStatusChangeEvent(ScheduleItem.class.getSimpleName(), oid));
    }

    @Override
    public void onRequestFailed() {
        CCLogger.warn(TAG, "appointment creation failed for " + oid);
    }

    @Override
    public void onRequestCancelled() {
        CCLogger.verbose(TAG, "onRequestCancelled", "appointment creation cancelled for " + oid);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(oid);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android rebuilds the request through this creator after it has crossed a parcel.
     */
    public static final Parcelable.Creator<CreateAppointmentRequest> CREATOR = new Parcelable.Creator<CreateAppointmentRequest>() {
        @Override
        public CreateAppointmentRequest createFromParcel(Parcel in) {
            return new CreateAppointmentRequest(in);
        }

        @Override
        public CreateAppointmentRequest[] newArray(int size) {
            return new CreateAppointmentRequest[size];
        }
    };
}
