/*
 * An appointment value built through Builder and passed between screens as a Parcelable. Only the
 * invitation state can change; it is held in an observable field that bindings can watch and set.
 * The builder copies the requester and attendee lists, and the constructor replaces null lists
 * with empty ones, so the list methods never meet null. writeToParcel and the Parcel constructor
 * must keep the same field order. Null dates travel as Long.MIN_VALUE and the state travels as its
 * enum name. getAppointmentStatusHint is a static rule that maps host flag, live invitation count,
 * editability and own state to one STATUS_HINT constant.
 */
package com.pelnenix.bearing.client.eventguide.detail.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.databinding.ObservableField;

import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An appointment (a schedule item with invitees) as the appointment and invitation screens show
 * it. The user's own invitation state is observable: setting it is how accept / decline start.
 */
public class Appointment implements Parcelable {

    /**
     * Results of getAppointmentStatusHint. A new value must also be listed in
     * AppointmentStatusHint.
     */
    public static final int STATUS_HINT_NONE = 0;
    public static final int STATUS_HINT_HOST = 1;
    public static final int STATUS_HINT_ALL_INVITEES_DECLINED = 2;
    public static final int STATUS_HINT_INVITATION_PENDING = 3;
    public static final int STATUS_HINT_INVITATION_ACCEPTED = 4;
    public static final int STATUS_HINT_INVITATION_DECLINED = 5;

    /**
     * Source-retained IntDef, so lint checks that annotated ints come from the constants above. It
     * is gone at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATUS_HINT_NONE, STATUS_HINT_HOST, STATUS_HINT_ALL_INVITEES_DECLINED, STATUS_HINT_INVITATION_PENDING,
            STATUS_HINT_INVITATION_ACCEPTED, STATUS_HINT_INVITATION_DECLINED})
    public @interface AppointmentStatusHint {
    }

    private final String oid;
    private final String name;
    private final String location;
    private final String description;
    private final String appointmentType;
    private final Date appointmentStartDateTime;
    private final Date appointmentEndDateTime;
    private final boolean editable;
    private final boolean mandatory;
    /**
     * getSelf falls back to this list when the user is not among the invitees.
     */
    private final List<AppointmentAttendee> appointmentRequesters;
    private final List<AppointmentAttendee> appointmentAttendees;
    /**
     * Public and mutable while every other field is final. Setting it notifies observers, and its
     * current value is what writeToParcel saves.
     */
    public final ObservableField<ScheduleItemInvitee.State> appointmentState = new ObservableField<>();

    private Appointment(Builder builder) {
        oid = builder.oid;
        name = builder.name;
        location = builder.location;
        description = builder.description;
        appointmentType = builder.appointmentType;
        appointmentStartDateTime = builder.appointmentStartDateTime;
        appointmentEndDateTime = builder.appointmentEndDateTime;
        editable = builder.editable;
        mandatory = builder.mandatory;
        // Null becomes a new empty list. A non-null list is the copy the builder made, so later
        // changes to the caller's original list don't show here.
        appointmentRequesters = builder.appointmentRequesters != null ? builder.appointmentRequesters : new ArrayList<>();
        appointmentAttendees = builder.appointmentAttendees != null ? builder.appointmentAttendees : new ArrayList<>();
        // The observable starts with the builder's state, which may be null.
        appointmentState.set(builder.appointmentState);
    }

    protected Appointment(Parcel in) {
        oid = in.readString();
        name = in.readString();
        location = in.readString();
        description = in.readString();
        appointmentType = in.readString();
        long start = in.readLong();
        // Long.MIN_VALUE is the marker writeToParcel uses for a null date, so it maps back to
        // null.
        appointmentStartDateTime = start == Long.MIN_VALUE ? null : new Date(start);
        long end = in.readLong();
        appointmentEndDateTime = end == Long.MIN_VALUE ? null : new Date(end);
        editable = in.readByte() != 0;
        mandatory = in.readByte() != 0;
        // These two reads must stay in the order writeToParcel wrote the lists: requesters first,
        // then attendees.
        appointmentRequesters = in.createTypedArrayList(AppointmentAttendee.CREATOR);
        appointmentAttendees = in.createTypedArrayList(AppointmentAttendee.CREATOR);
        String state = in.readString();
        // The state was written as its enum name. valueOf throws on a name the enum doesn't have,
        // and null stays null.
        appointmentState.set(state != null ? ScheduleItemInvitee.State.valueOf(state) : null);
    }

    /**
     * The status shown for an appointment in lists: the host sees "host" (or "all declined" when
     * no invitee is left), an invitee sees the state of the own invitation; own editable items
     * show nothing.
     */
    @AppointmentStatusHint
    public static int getAppointmentStatusHint(int numOfNoneDeclinedSent, boolean isHost, boolean isEditable,
                                               @Nullable ScheduleItemInvitee.State myState) {
        // Hosts get a hint regardless of myState. For example, 2 invitations not declined gives
        // STATUS_HINT_HOST, while 0 gives STATUS_HINT_ALL_INVITEES_DECLINED.
        if (isHost) {
            return numOfNoneDeclinedSent > 0 ? STATUS_HINT_HOST : STATUS_HINT_ALL_INVITEES_DECLINED;
        }
        // For non-hosts, an editable item or an unknown own state yields no hint.
        if (isEditable || myState == null) {
            return STATUS_HINT_NONE;
        }
        switch (myState) {
            case PENDING:
                return STATUS_HINT_INVITATION_PENDING;
            case ACCEPTED:
                return STATUS_HINT_INVITATION_ACCEPTED;
            case DECLINED:
                return STATUS_HINT_INVITATION_DECLINED;
            // Any other state value also maps to no hint.
            default:
                return STATUS_HINT_NONE;
        }
    }

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getDescription() {
        return description;
    }

    public String getAppointmentType() {
        return appointmentType;
    }

    public Date getAppointmentStartDateTime() {
        return appointmentStartDateTime;
    }

    public Date getAppointmentEndDateTime() {
        return appointmentEndDateTime;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public List<AppointmentAttendee> getAppointmentRequesters() {
        return appointmentRequesters;
    }

    public List<AppointmentAttendee> getAppointmentAttendees() {
        return appointmentAttendees;
    }

    /**
     * The names of the requesters, comma separated.
     */
    public String getAppointmentRequestersName() {
        // Null or empty names are skipped, so no blank entry sits between commas. For example,
        // "X", "" and "Y" give "X, Y", and an empty list gives an empty string.
        List<String> names = new ArrayList<>();
        for (AppointmentAttendee requester : appointmentRequesters) {
            if (!TextUtils.isEmpty(requester.getName())) {
                names.add(requester.getName());
            }
        }
        return TextUtils.join(", ", names);
    }

    /**
     * Whether the user is one of the requesters (the organizer).
     */
    public boolean isSelfRequester() {
        // Stops at the first requester marked as self; no requesters gives false.
        for (AppointmentAttendee requester : appointmentRequesters) {
            if (requester.isSelf()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The user's own entry among the invitees, else among the requesters; null if not on it.
     */
    @Nullable
    public AppointmentAttendee getSelf() {
        // Invitees are searched first, so a user on both lists gets the invitee entry.
        for (AppointmentAttendee attendee : appointmentAttendees) {
            if (attendee.isSelf()) {
                return attendee;
            }
        }
        for (AppointmentAttendee requester : appointmentRequesters) {
            if (requester.isSelf()) {
                return requester;
            }
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(oid);
        dest.writeString(name);
        dest.writeString(location);
        dest.writeString(description);
        dest.writeString(appointmentType);
        // writeLong has no null, so a missing date is written as Long.MIN_VALUE and read back as
        // null.
        dest.writeLong(appointmentStartDateTime != null ? appointmentStartDateTime.getTime() : Long.MIN_VALUE);
        dest.writeLong(appointmentEndDateTime != null ? appointmentEndDateTime.getTime() : Long.MIN_VALUE);
        // Booleans are written as one byte each and read back as != 0.
        dest.writeByte((byte) (editable ? 1 : 0));
        dest.writeByte((byte) (mandatory ? 1 : 0));
        // Requesters are written before attendees; the Parcel constructor reads them in that
        // order.
        dest.writeTypedList(appointmentRequesters);
        dest.writeTypedList(appointmentAttendees);
        ScheduleItemInvitee.State state = appointmentState.get();
        // Written last as the enum name, or null when unset, so it must also be read last.
        dest.writeString(state != null ? state.name() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Recreates instances from a parcel through the protected Parcel constructor.
     */
    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel in) {
            return new Appointment(in);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    /**
     * Only oid is required, through the constructor. Every other field defaults to null or false
     * until set.
     */
    public static class Builder {
        private final String oid;
        private String name;
        private String location;
        private String description;
        private String appointmentType;
        private Date appointmentStartDateTime;
        private Date appointmentEndDateTime;
        private boolean editable;
        private boolean mandatory;
        private List<AppointmentAttendee> appointmentRequesters;
        private List<AppointmentAttendee> appointmentAttendees;
        private ScheduleItemInvitee.State appointmentState;

        public Builder(String oid) {
            this.oid = oid;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder location(String location) {
            this.location = location;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder appointmentType(String appointmentType) {
            this.appointmentType = appointmentType;
            return this;
        }

        public Builder appointmentStartDateTime(Date appointmentStartDateTime) {
            this.appointmentStartDateTime = appointmentStartDateTime;
            return this;
        }

        public Builder appointmentEndDateTime(Date appointmentEndDateTime) {
            this.appointmentEndDateTime = appointmentEndDateTime;
            return this;
        }

        public Builder editable(boolean editable) {
            this.editable = editable;
            return this;
        }

        public Builder mandatory(boolean mandatory) {
            this.mandatory = mandatory;
            return this;
        }

        public Builder appointmentState(ScheduleItemInvitee.State appointmentState) {
            this.appointmentState = appointmentState;
            return this;
        }

        public Builder appointmentRequesters(List<AppointmentAttendee> appointmentRequesters) {
            // Copies the list so the caller's later changes don't reach the appointment. Null
            // stays null here and becomes an empty list in the constructor.
            this.appointmentRequesters = appointmentRequesters != null ? new ArrayList<>(appointmentRequesters) : null;
            return this;
        }

        public Builder appointmentAttendees(List<AppointmentAttendee> appointmentAttendees) {
            // Same copy rule as appointmentRequesters.
            this.appointmentAttendees = appointmentAttendees != null ? new ArrayList<>(appointmentAttendees) : null;
            return this;
        }

        public Appointment build() {
            return new Appointment(this);
        }
    }
}
