/*
 * One requester or invitee of an appointment, built with Builder and parceled field by field. Only
 * the invitation state can change; it lives in a public observable field. writeToParcel and the
 * Parcel constructor must use the same order: name, self flag, initials, title, company, avatar
 * URL, detail URL, then the state name. Appointment relies on isSelf to find the user's own entry.
 */
package com.pelnenix.bearing.client.eventguide.detail.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.databinding.ObservableField;

import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

/**
 * One person on an appointment (requester or invitee) as the appointment screens show it. A
 * hidden attendee carries only a placeholder name. The invitation state is observable so the
 * row updates when the user accepts or declines.
 */
public class AppointmentAttendee implements Parcelable {

    private final String name;
    private final boolean isSelf;
    private final String initials;
    private final String title;
    private final String company;
    private final String avatarUrl;
    private final String detailUrl;
    /**
     * Public so bindings can observe and set it. getAppointmentState reads only its current value,
     * which may be null.
     */
    public final ObservableField<ScheduleItemInvitee.State> appointmentState = new ObservableField<>();

    private AppointmentAttendee(Builder builder) {
        this.name = builder.name;
        this.isSelf = builder.isSelf;
        this.initials = builder.initials;
        this.title = builder.title;
        this.company = builder.company;
        this.avatarUrl = builder.avatarUrl;
        this.detailUrl = builder.detailUrl;
        // Starts with the builder's state, which is null when never set.
        this.appointmentState.set(builder.appointmentState);
    }

    protected AppointmentAttendee(Parcel in) {
        name = in.readString();
        // One byte, where any non-zero value means true, matching writeToParcel.
        isSelf = in.readByte() != 0;
        initials = in.readString();
        title = in.readString();
        company = in.readString();
        avatarUrl = in.readString();
        detailUrl = in.readString();
        String state = in.readString();
        // Null stays null. Otherwise the enum name written last by writeToParcel is turned back,
        // and valueOf throws on an unknown name.
        appointmentState.set(state != null ? ScheduleItemInvitee.State.valueOf(state) : null);
    }

    public String getName() {
        return name;
    }

    public boolean isSelf() {
        return isSelf;
    }

    public String getInitials() {
        return initials;
    }

    public String getTitle() {
        return title;
    }

    public String getCompany() {
        return company;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    @Nullable
    public ScheduleItemInvitee.State getAppointmentState() {
        return appointmentState.get();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByte((byte) (isSelf ? 1 : 0));
        dest.writeString(initials);
        dest.writeString(title);
        dest.writeString(company);
        dest.writeString(avatarUrl);
        dest.writeString(detailUrl);
        ScheduleItemInvitee.State state = appointmentState.get();
        // Written as the enum name, or null when unset, as the last field.
        dest.writeString(state != null ? state.name() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Recreates attendees from a parcel. Appointment's createTypedArrayList calls rely on it.
     */
    public static final Creator<AppointmentAttendee> CREATOR = new Creator<AppointmentAttendee>() {
        @Override
        public AppointmentAttendee createFromParcel(Parcel in) {
            return new AppointmentAttendee(in);
        }

        @Override
        public AppointmentAttendee[] newArray(int size) {
            return new AppointmentAttendee[size];
        }
    };

    /**
     * Has no required argument. Unset strings stay null, isSelf defaults to false and the state
     * defaults to null.
     */
    public static class Builder {
        private String name;
        private boolean isSelf;
        private String initials;
        private String title;
        private String company;
        private String avatarUrl;
        private String detailUrl;
        private ScheduleItemInvitee.State appointmentState;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder isSelf(boolean isSelf) {
            this.isSelf = isSelf;
            return this;
        }

        public Builder initials(String initials) {
            this.initials = initials;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder company(String company) {
            this.company = company;
            return this;
        }

        public Builder avatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        public Builder detailUrl(String detailUrl) {
            this.detailUrl = detailUrl;
            return this;
        }

        public Builder appointmentState(ScheduleItemInvitee.State appointmentState) {
            this.appointmentState = appointmentState;
            return this;
        }

        public AppointmentAttendee build() {
            return new AppointmentAttendee(this);
        }
    }
}
