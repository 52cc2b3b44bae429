/*
 * ScheduleItem rows make up the user's schedule: each is either tied to a session through
 * entity_table_name and entity_record_oid or stands alone as an appointment. Local edits go
 * through saveWithStatus, which gives a new row an oid, records the status and saves. getSyncable
 * gives the body the hub gets for the row. Rows read from the user aggregate are shaped by
 * getMappingFrom and appendExtraDeserializedValues. Lookups skip rows whose status is deleted.
 * Invitee questions are answered from ScheduleItemInvitee rows and kept in per-object cache fields
 * until a caller asks for a refresh.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;

import org.json.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * An item of the user's schedule, table schedule_items: a scheduled session (entity_table_name
 * "activities", entity_record_oid = the session) or an appointment / personal item.
 * status is added / updated / deleted (a deleted item waits for the up-sync);
 * registration_status tracks capacity-limited sessions; available_actions is a JSON array
 * ("edit", "delete", ...). Times are in the event's local time.
 */
@DatabaseTable(tableName = "schedule_items")
public class ScheduleItem extends SyncObject implements Parcelable, IUpSyncable, AggregateMappable {

    /**
     * Stored by name() in the status column, and findWithRecordOid compares against deleted.name()
     * in SQL, so renaming a constant changes what is stored and matched.
     */
    public enum Status {
        added,
        updated,
        deleted
    }

    /**
     * Session.getCapacityStatus compares these names against registration_status; the two pending
     * values select the pending capacity states.
     */
    public enum RegistrationStatus {
        registered,
        pending_registration,
        pending_unregistration
    }

    /** The quarter of the hour a time falls in. */
    public enum TimeInterval {
        INTERVAL_00,
        INTERVAL_15,
        INTERVAL_30,
        INTERVAL_45
    }

    // invitee answers, kept until asked to refresh
    private Boolean cachedHasInvitees;
    /**
     * Means something only once cachedHasInvitees is non-null; hasInvitees sets both together.
     */
    private int cachedInviteeCount;
    /**
     * Null means not looked up yet; hasOrganizer sets it together with cachedIsOrganizer, which
     * means nothing before that.
     */
    private Boolean cachedHasSelfInvitee;
    private boolean cachedIsOrganizer;

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("location", String.class);
        map.put("note", String.class);
        map.put("start_datetime", Date.class);
        map.put("end_datetime", Date.class);
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        map.put("appointment_type", String.class);
        map.put("registration_status", String.class);
        map.put("status", String.class);
        map.put("latitude", String.class);
        map.put("longitude", String.class);
        map.put("is_user_updated", Boolean.class);
        map.put("is_mandatory", Boolean.class);
        map.put("available_actions", String.class);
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

    public ScheduleItem() {
    }

    protected ScheduleItem(Parcel in) {
        // Only SyncObject reads the parcel, so the invitee cache fields start empty in the new
        // object and are looked up again on first use.
        super(in);
    }

    /**
     * Android builds ScheduleItem objects from a parcel through this public static CREATOR field,
     * as the Parcelable contract requires.
     */
    public static final Creator<ScheduleItem> CREATOR = new Creator<ScheduleItem>() {
        @Override
        public ScheduleItem createFromParcel(Parcel source) {
            return new ScheduleItem(source);
        }

        @Override
        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };

    /** The (not deleted) schedule item of an entity record, e.g. of a session. */
    @Nullable
    public static ScheduleItem findWithRecordOid(@Nullable String entityRecordOid) {
        if (entityRecordOid == null) {
            return null;
        }
        // IFNULL makes a row with no status count as not deleted; a plain != would drop rows whose
        // status is NULL, since SQL comparisons with NULL are never true.
        return SyncObject.findFirstByCriteria(ScheduleItem.class,
                "entity_record_oid = ? AND IFNULL(status, '') != ?", entityRecordOid, Status.deleted.name());
    }

    @Nullable
    public static ScheduleItem scheduleItemForActivity(@Nullable Session session) {
        return (session == null) ? null : findWithRecordOid(session.getOid());
    }

    public String getName() { return getAsString("name"); }
    public void setName(String name) { put("name", name); }
    public String getLocation() { return getAsString("location"); }
    public void setLocation(String location) { put("location", location); }
    public String getNote() { return getAsString("note"); }
    public void setNote(String note) { put("note", note); }
    // times are stored in the event's local time, like the sessions'
    public Date getStartDatetime() { return getDate("start_datetime", TimeZoneDisplay.eventTimeZone(Event.getSelectedEvent())); }
    public void setStartDatetime(Date date) { putDate("start_datetime", date, TimeZoneDisplay.eventTimeZone(Event.getSelectedEvent())); }
    public Date getEndDatetime() { return getDate("end_datetime", TimeZoneDisplay.eventTimeZone(Event.getSelectedEvent())); }
    public void setEndDatetime(Date date) { putDate("end_datetime", date, TimeZoneDisplay.eventTimeZone(Event.getSelectedEvent())); }
    public String getEntityTableName() { return getAsString("entity_table_name"); }
    public void setEntityTableName(String table) { put("entity_table_name", table); }
    public String getEntityRecordOid() { return getAsString("entity_record_oid"); }
    public void setEntityRecordOid(String oid) { put("entity_record_oid", oid); }
    public String getAppointmentType() { return getAsString("appointment_type"); }
    public void setAppointmentType(String type) { put("appointment_type", type); }
    public String getRegistrationStatus() { return getAsString("registration_status"); }
    public void setRegistrationStatus(String status) { put("registration_status", status); }
    public String getLatitude() { return getAsString("latitude"); }
    public void setLatitude(String latitude) { put("latitude", latitude); }
    public String getLongitude() { return getAsString("longitude"); }
    public void setLongitude(String longitude) { put("longitude", longitude); }

    @Nullable
    public Status getStatus() {
        // An empty status and an unrecognized one both come back as null, so callers cannot tell
        // them apart.
        String status = getAsString("status");
        if (TextUtils.isEmpty(status)) {
            return null;
        }
        try {
            return Status.valueOf(status);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setStatus(@Nullable Status status) {
        // A null status clears the column.
        put("status", status != null ? status.name() : null);
    }

    public boolean getIsUserUpdated() {
        return getAsBooleanPrimitive("is_user_updated");
    }

    public void setIsUserUpdated(boolean userUpdated) {
        put("is_user_updated", userUpdated);
    }

    @NonNull
    public List<String> getAvailableActions() {
        return getAsList("available_actions");
    }

    public void setAvailableActions(@NonNull List<String> actions) {
        // Stores the list in the single available_actions column that getAvailableActions reads
        // back.
        put("available_actions", actions);
    }

    /** The user may edit the item (the hub lists "edit" among its actions). */
    public boolean isEditable() {
        // A case-sensitive match of the literal "edit".
        return getAvailableActions().contains("edit");
    }

    /** The item cannot be removed from the schedule. */
    public boolean isMandatory() {
        return getAsBooleanPrimitive("is_mandatory");
    }

    /** A new item gets a local oid when first saved, as saveWithStatus gives one. */
    @Override
    public long save() {
        // A random UUID serves as the local oid, so getInvitees and invitee rows can refer to the
        // item right after its first save.
        if (TextUtils.isEmpty(getOid())) {
            setOid(UUID.randomUUID().toString());
        }
        return super.save();
    }

    /**
     * Sets the status, marks the item as changed on the client (a new item gets a local oid) and
     * saves it.
     */
    public long saveWithStatus(Status status) {
        if (TextUtils.isEmpty(getOid())) {
            setOid(UUID.randomUUID().toString());
        }
        setStatus(status);
        setUpdatedBy("C");
        return save();
    }

    /** The invitees of this item. */
    @NonNull
    public List<ScheduleItemInvitee> getInvitees() {
        // A null oid gives an empty list without a query.
        return ScheduleItemInvitee.findByScheduleItem(getOid());
    }

    /** The user's own invitee row (null when the user is not invited). */
    public void getSelfScheduleItemInvitee(@NonNull Consumer<ScheduleItemInvitee> callback) {
        // The callback runs at once on the caller's thread with the lookup result, which is null
        // when the user has no ident or no invitee row.
        callback.accept(ScheduleItemInvitee.findFirstByIdentAndScheduleItem(User.getInstance().getIdent(), getOid()));
    }

    /** Whether the item has invitees other than the organizer, and how many. */
    public void hasInvitees(boolean refresh, @NonNull BiConsumer<Boolean, Integer> callback) {
        // The count is rebuilt on request or on first use and otherwise served from the cache, so
        // rows changed since then are not seen until a refresh. Example: an organizer and two
        // guests give true, 2; an organizer alone gives false, 0. The callback runs synchronously.
        if (refresh || cachedHasInvitees == null) {
            int count = 0;
            for (ScheduleItemInvitee invitee : getInvitees()) {
                if (!invitee.isOrganizer()) {
                    count++;
                }
            }
            cachedInviteeCount = count;
            cachedHasInvitees = count > 0;
        }
        callback.accept(cachedHasInvitees, cachedInviteeCount);
    }

    public void getInviteeCount(@NonNull Consumer<Integer> callback) {
        // Always refreshes, so the count matches the stored invitees, and the cache is updated
        // along the way.
        hasInvitees(true, (has, count) -> callback.accept(count));
    }

    /** Whether the user has an invitee row, and whether the user is the organizer. */
    public void hasOrganizer(boolean refresh, @NonNull BiConsumer<Boolean, Boolean> callback) {
        if (refresh || cachedHasSelfInvitee == null) {
            // The same query as getSelfScheduleItemInvitee, cached as two flags; a missing row
            // gives false, false.
            ScheduleItemInvitee self = ScheduleItemInvitee.findFirstByIdentAndScheduleItem(User.getInstance().getIdent(), getOid());
            cachedHasSelfInvitee = self != null;
            cachedIsOrganizer = self != null && self.isOrganizer();
        }
        callback.accept(cachedHasSelfInvitee, cachedIsOrganizer);
    }

    /** The body the hub gets for this row: {"schedule_item": {column: value, ...}}. */
    @Override
    public JSONObject getSyncable() {
        return AggregateDeserializer.toJSON(this, "schedule_item");
    }

    @Override
    public void onSyncSuccess(Object result) {
        // the row was saved before it was sent; nothing of the answer is kept
    }

    /** The hub names the session of an item activity_oid (see UserAggregateSync); other keys are the column names. */
    @Override
    public String[][] getMappingFrom(String key) {
        return new String[][]{{"activity_oid", "entity_record_oid"}};
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject jsonObject, String key) {
        // An item naming a session is one of the activities, as MyScheduleHandler.addToSchedule stores it: My Schedule
        // and the session's own lookups join the session through entity_table_name
        if (!jsonObject.isNull("activity_oid")) {
            // isNull is true both for a missing key and for a JSON null, so only an item that
            // names a session gets the table name; other items keep whatever entity_table_name
            // they had.
            setEntityTableName("activities");
        }
    }
}
