/*
 * Session rows are the event's sessions; a subsession points at its parent through
 * parent_activity_oid. Besides the field getters, the class looks up related rows (location,
 * track, assets, check-ins, polls) by oid. It also works out which capacity state the schedule
 * button shows, from capacity_type, session_state and the user's schedule item for the session.
 * toggleScheduleSingleAsync hands adding or removing the session to MyScheduleHandler on a
 * background thread and reports the result on the main thread.
 */
package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.util.CCLogger;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * A session of the event (table activities). A subsession names its parent in
 * parent_activity_oid. Sessions with capacity_type "limited" take reservations (session_state
 * "full" / "closed" when no more are taken).
 */
@DatabaseTable(tableName = "activities")
public class Session extends SyncObject implements Parcelable, ISocialData {
    private static final String TAG = Session.class.getSimpleName();

    /**
     * These are the values getCapacityStatus returns; isSchedulingEnabled treats only FULL and
     * CLOSED as blocking.
     */
    public static final int CAPACITY_NONE = 0;
    public static final int CAPACITY_FULL = 1;
    public static final int CAPACITY_RESERVED = 2;
    public static final int CAPACITY_AVAILABLE = 3;
    public static final int CAPACITY_PENDING = 4;
    public static final int CAPACITY_CLOSED = 5;
    public static final int CAPACITY_DISABLED = 6;
    public static final int CAPACITY_PENDING_REMOVAL = 7;

    /** Told whether a schedule toggle worked (result code of MyScheduleHandler: 0 = ok). */
    public interface ScheduleToggleCallback {
        /**
         * added repeats the direction that was requested, not the outcome; resultCode is -1 when
         * the handler threw.
         */
        void onScheduleToggled(@NonNull Session session, boolean added, int resultCode);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("session_description", String.class);
        map.put("session_code", String.class);
        map.put("start_datetime", Date.class);
        map.put("end_datetime", Date.class);
        map.put("location_oid", String.class);
        map.put("location_name", String.class);
        map.put("track_oid", String.class);
        map.put("parent_activity_oid", String.class);
        map.put("external_ref", String.class);
        map.put("external_source", String.class);
        map.put("icon_name", String.class);
        map.put("capacity_type", String.class);
        map.put("session_state", String.class);
        map.put("poll_available", Boolean.class);
        map.put("featured", Boolean.class);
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

    public Session() {
    }

    protected Session(Parcel in) {
        // Only SyncObject reads the parcel; Session keeps no other state.
        super(in);
    }

    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel source) {
            return new Session(source);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    public String getName() { return getAsString("name"); }
    public String getSessionDescription() { return getAsString("session_description"); }
    public String getSessionCode() { return getAsString("session_code"); }
    /** Start time (stored in the event's local time). */
    public Date getStartDatetime() { return getDate("start_datetime", TimeZoneDisplay.eventTimeZone(Event.getSelectedEvent())); }
    /** End time (stored in the event's local time). */
    public Date getEndDatetime() { return getDate("end_datetime", TimeZoneDisplay.eventTimeZone(Event.getSelectedEvent())); }
    public String getLocationOid() { return getAsString("location_oid"); }
    public String getTrackOid() { return getAsString("track_oid"); }
    /**
     * A non-empty value means this is a subsession; isSubsession tests exactly that.
     */
    public String getParentSessionOid() { return getAsString("parent_activity_oid"); }
    public String getExternalRef() { return getAsString("external_ref"); }
    public String getExternalSource() { return getAsString("external_source"); }
    public String getIconName() { return getAsString("icon_name"); }
    public String getCapacityType() { return getAsString("capacity_type"); }
    public String getSessionState() { return getAsString("session_state"); }

    /**
     * The only setter here; a session_state of "full" or "closed" changes what getCapacityStatus
     * returns.
     */
    public void setSessionState(String state) {
        put("session_state", state);
    }

    /** The name of the session's location (its locations row, else the stored name). */
    @Nullable
    public String getLocationName() {
        String oid = getLocationOid();
        if (!TextUtils.isEmpty(oid)) {
            // A stored locations row with a non-empty name wins over the location_name column.
            Location location = SyncObject.findFirstByOid(Location.class, oid);
            if (location != null && !TextUtils.isEmpty(location.getName())) {
                return location.getName();
            }
        }
        return getAsString("location_name");
    }

    @Nullable
    public Track getTrack() {
        return SyncObject.findFirstByOid(Track.class, getTrackOid());
    }

    @NonNull
    public List<Asset> imageDetailAssets() {
        // Finds assets by this row's table name and oid with the image-detail type; documentAssets
        // differs only in the type.
        return Asset.assetsForEntity(getTableName(), getOid(), Asset.TYPE_IMAGE_DETAIL);
    }

    @NonNull
    public List<Asset> documentAssets() {
        return Asset.assetsForEntity(getTableName(), getOid(), Asset.TYPE_DOCUMENT);
    }

    /** The user checked in to the session (a check-in is stored and not deleted). */
    public boolean userHasCheckedIn() {
        // Thanks to IFNULL, rows whose status is NULL count as not deleted; one matching row is
        // enough to make this true.
        return SyncObject.getCount(CompassItem.class,
                "share_type = ? AND entity_record_oid = ? AND IFNULL(status, '') != ?",
                CompassItem.ShareType.CHECKIN.name(), getOid(), CompassItem.Status.deleted.name()) > 0;
    }

    /** Live polls of the session can be answered: the hub opened them, or one is related now. */
    public boolean isPollAvailable() {
        // A stored flag decides even when it is false; only a null flag falls back to looking for
        // related polling surveys.
        Boolean available = getAsBoolean("poll_available");
        if (available != null) {
            return available;
        }
        return !Survey.getRelatedSurveys(this, null, Survey.SurveyType.POLLING).isEmpty();
    }

    /**
     * The capacity status shown for the session (CAPACITY_*): NONE without capacity integration
     * or for an unlimited session; then PENDING / PENDING_REMOVAL while a reservation request
     * runs, RESERVED when scheduled, FULL / CLOSED when the session takes no more, DISABLED when
     * the button is off, else AVAILABLE.
     */
    public int getCapacityStatus(boolean isScheduled, boolean isButtonDisabled, boolean useCapacity, @Nullable User user) {
        // Without capacity use, or for any capacity_type other than "limited" (null included), the
        // result is NONE and nothing else is checked.
        if (!useCapacity || !"limited".equals(getCapacityType())) {
            return CAPACITY_NONE;
        }
        // A pending request wins over every later check: a limited session whose item is
        // pending_registration gives PENDING even when isScheduled is true.
        ScheduleItem scheduleItem = ScheduleItem.scheduleItemForActivity(this);
        if (scheduleItem != null) {
            String registration = scheduleItem.getRegistrationStatus();
            if (ScheduleItem.RegistrationStatus.pending_registration.name().equals(registration)) {
                return CAPACITY_PENDING;
            }
            if (ScheduleItem.RegistrationStatus.pending_unregistration.name().equals(registration)) {
                return CAPACITY_PENDING_REMOVAL;
            }
        }
        // The order matters: a scheduled session shows RESERVED even when full, and a full or
        // closed one shows that state before a disabled button. Example: not scheduled,
        // session_state "full" and button disabled gives FULL.
        if (isScheduled) {
            return CAPACITY_RESERVED;
        }
        if ("full".equals(getSessionState())) {
            return CAPACITY_FULL;
        }
        if ("closed".equals(getSessionState())) {
            return CAPACITY_CLOSED;
        }
        if (isButtonDisabled) {
            return CAPACITY_DISABLED;
        }
        return CAPACITY_AVAILABLE;
    }

    public int getCapacityStatus(boolean useCapacity, @Nullable User user) {
        // Here isScheduled means a non-deleted schedule item exists, and the button counts as
        // enabled.
        return getCapacityStatus(ScheduleItem.scheduleItemForActivity(this) != null, false, useCapacity, user);
    }

    /** Scheduling is offered when the event allows it and the session is not full or closed. */
    public static boolean isSchedulingEnabled(boolean eventSchedulingEnabled, int capacityStatus) {
        // The pending, reserved, disabled and available states all leave scheduling on; only FULL
        // and CLOSED turn it off.
        return eventSchedulingEnabled && capacityStatus != CAPACITY_FULL && capacityStatus != CAPACITY_CLOSED;
    }

    public static boolean isSubsession(@Nullable Session session) {
        return session != null && !TextUtils.isEmpty(session.getParentSessionOid());
    }

    public static boolean hasSubsessions(@Nullable Session session) {
        // A session without an oid counts as having no subsessions, and no query is run.
        return session != null && !TextUtils.isEmpty(session.getOid())
                && SyncObject.getCount(Session.class, "parent_activity_oid = ?", session.getOid()) > 0;
    }

    /**
     * Adds the session to (or removes it from) the user's schedule off the main thread; the
     * callback (if any) gets MyScheduleHandler's result code.
     */
    @SuppressWarnings("deprecation")
    public static void toggleScheduleSingleAsync(@NonNull final Session session, final boolean add,
                                                 @Nullable final ScheduleToggleCallback callback) {
        // doInBackground runs on a pool thread and onPostExecute on the main thread, so the
        // callback may update views. The task goes to THREAD_POOL_EXECUTOR, so two toggles started
        // together can run at the same time in no fixed order.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    // Adding passes the whole session; removing needs only its table name and oid.
                    return add ? MyScheduleHandler.addToSchedule(session)
                            : MyScheduleHandler.removeFromSchedule(session.getTableName(), session.getOid());
                } catch (RuntimeException e) {
                    CCLogger.error(TAG, "toggleScheduleSingleAsync", "Unable to toggle " + session.getOid(), e);
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (callback != null) {
                    callback.onScheduleToggled(session, add, result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public String getSocialDataEntityOid() {
        // Social data is keyed by the session's own oid and table name.
        return getOid();
    }

    @Override
    public String getSocialDataEntityTableName() {
        return getTableName();
    }
}
