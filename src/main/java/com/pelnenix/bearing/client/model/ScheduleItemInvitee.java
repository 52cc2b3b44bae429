/*
 * ScheduleItemInvitee rows link an ident to a schedule item through schedule_item_oid, with an
 * answer state and an organizer flag. addAttendeesToScheduleItemInLocalDb builds new invitees
 * without saving them. saveWithState records an answer: it saves locally and then tells content
 * observers of the invitee entity, the invitations list and My Schedule to reload. getSyncable
 * gives the hub body, and the aggregate mapping takes JSON keys as column names unchanged.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * A person invited to a schedule item (appointment), table schedule_item_invitees: the
 * invitee's ident, its answer (state: ACCEPTED, PENDING, DECLINED) and whether it is the organizer.
 */
@DatabaseTable(tableName = "schedule_item_invitees")
public class ScheduleItemInvitee extends SyncObject implements Parcelable, IUpSyncable, AggregateMappable {

    public enum State {
        ACCEPTED,
        PENDING,
        DECLINED;

        /** The stored form of the state. */
        public String value() {
            // The stored form is the upper-case constant name, which from reads back.
            return name();
        }

        /** The state of a stored value (any case), or null. */
        @Nullable
        public static State from(@Nullable String value) {
            if (TextUtils.isEmpty(value)) {
                return null;
            }
            try {
                // Trimming and upper-casing lets " accepted " or "Pending" match, and Locale.US
                // keeps the case mapping the same whatever the device locale is.
                return State.valueOf(value.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // These columns follow SyncObject's own, in insertion order.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("schedule_item_oid", String.class);
        map.put("ident", String.class);
        map.put("state", String.class);
        map.put("is_organizer", Boolean.class);
        map.put("updated_by", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public ScheduleItemInvitee() {
    }

    protected ScheduleItemInvitee(Parcel in) {
        // Only SyncObject reads the parcel; this class keeps no fields of its own.
        super(in);
    }

    public static final Creator<ScheduleItemInvitee> CREATOR = new Creator<ScheduleItemInvitee>() {
        @Override
        public ScheduleItemInvitee createFromParcel(Parcel source) {
            return new ScheduleItemInvitee(source);
        }

        @Override
        public ScheduleItemInvitee[] newArray(int size) {
            return new ScheduleItemInvitee[size];
        }
    };

    @Nullable
    public static ScheduleItemInvitee findFirstByIdentAndScheduleItem(@Nullable String ident, @Nullable String scheduleItemOid) {
        // If either key is null, null comes back without a query.
        if (ident == null || scheduleItemOid == null) {
            return null;
        }
        return SyncObject.findFirstByCriteria(ScheduleItemInvitee.class, "ident = ? AND schedule_item_oid = ?", ident, scheduleItemOid);
    }

    /** The invitee of the schedule item with the given ident. */
    @Nullable
    public static ScheduleItemInvitee findInvitee(@Nullable String scheduleItemOid, @Nullable String ident) {
        // Takes the schedule item oid first, the reverse of findFirstByIdentAndScheduleItem, and
        // only passes the two arguments on in that order.
        return findFirstByIdentAndScheduleItem(ident, scheduleItemOid);
    }

    @NonNull
    public static List<ScheduleItemInvitee> findByScheduleItem(@Nullable String scheduleItemOid) {
        if (scheduleItemOid == null) {
            // Gives a new, modifiable empty list rather than null, so callers can iterate or add
            // without checks.
            return new ArrayList<>();
        }
        return SyncObject.findByCriteria(ScheduleItemInvitee.class, "schedule_item_oid = ?", scheduleItemOid);
    }

    /**
     * Builds (unsaved) pending invitees of the schedule item for the attendees, leaving out the
     * user (who is the organizer) and attendees already invited.
     */
    @NonNull
    public static List<ScheduleItemInvitee> addAttendeesToScheduleItemInLocalDb(@Nullable String userIdent, String scheduleItemOid,
                                                                                @Nullable List<Attendee> attendees) {
        // Null attendees give an empty list.
        List<ScheduleItemInvitee> invitees = new ArrayList<>();
        if (attendees == null) {
            return invitees;
        }
        for (Attendee attendee : attendees) {
            String ident = attendee.getIdent();
            // Skipped here: an attendee without an ident, the user (nobody is skipped this way
            // when userIdent is null), and anyone already stored as an invitee of this item. The
            // check sees stored rows only, so an ident listed twice in attendees yields two
            // invitees.
            if (TextUtils.isEmpty(ident) || TextUtils.equals(ident, userIdent)
                    || findFirstByIdentAndScheduleItem(ident, scheduleItemOid) != null) {
                continue;
            }
            ScheduleItemInvitee invitee = new ScheduleItemInvitee();
            // Each invitee gets a random oid here, before any save.
            invitee.setOid(UUID.randomUUID().toString());
            invitee.setScheduleItemOID(scheduleItemOid);
            invitee.setIdent(ident);
            invitee.setIsOrganizer(false);
            // Invitees start out PENDING and not organizer; this method never builds an organizer
            // row.
            invitee.setState(State.PENDING);
            invitees.add(invitee);
        }
        return invitees;
    }

    public String getScheduleItemOID() {
        return getAsString("schedule_item_oid");
    }

    public void setScheduleItemOID(String oid) {
        put("schedule_item_oid", oid);
    }

    public String getIdent() {
        return getAsString("ident");
    }

    public void setIdent(String ident) {
        put("ident", ident);
    }

    @Nullable
    public State getState() {
        // Empty or unknown stored text reads as null.
        return State.from(getAsString("state"));
    }

    public void setState(@Nullable State state) {
        // A null state clears the column.
        put("state", state != null ? state.value() : null);
    }

    public boolean isOrganizer() {
        return getAsBooleanPrimitive("is_organizer");
    }

    public void setIsOrganizer(boolean organizer) {
        put("is_organizer", organizer);
    }

    /** Sets the state and saves the invitee as changed on the client. */
    public long saveWithState(State state) {
        setState(state);
        setUpdatedBy("C");
        // The save comes before the notifications, so observers that reload read the new state.
        long saved = save();
        // The appointment badge, the invitations list and My Schedule (which leaves declined items out) reload.
        Event event = Event.getSelectedEvent();
        // With no selected event no URI can be built, so the row is saved but no list is told to
        // reload.
        if (event != null) {
            ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
            resolver.notifyChange(EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build(), null);
            resolver.notifyChange(EventContentProvider.buildListUri(event, "invitations").build(), null);
            resolver.notifyChange(EventContentProvider.buildListUri(event, "my-schedule").build(), null);
        }
        return saved;
    }

    /** The schedule item this invitee belongs to (null when it is not stored). */
    public void getAssociatedScheduleItem(@NonNull java.util.function.Consumer<ScheduleItem> callback) {
        // Runs the callback at once with the lookup result.
        callback.accept(SyncObject.findFirstByOid(ScheduleItem.class, getScheduleItemOID()));
    }

    /** Accepts the invitation (local save). */
    public long accept() {
        // Goes through saveWithState, so the lists reload; no hub request is made here.
        return saveWithState(State.ACCEPTED);
    }

    /** The body the hub gets for this row: {"schedule_item_invitee": {column: value, ...}}. */
    @Override
    public JSONObject getSyncable() {
        return AggregateDeserializer.toJSON(this, "schedule_item_invitee");
    }

    @Override
    public void onSyncSuccess(Object result) {
        // the row was saved before it was sent; nothing of the answer is kept
    }

    /** JSON keys are the column names. */
    @Override
    public String[][] getMappingFrom(String key) {
        // An empty array means no key is renamed.
        return new String[0][];
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject jsonObject, String key) {
        // no values beyond the columns
    }
}
