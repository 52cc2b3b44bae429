package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.EntityPolicyHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.cvent.oss.android.util.ThreadUtil;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.List;

/**
 * This class provides an interface for the management (addition and removal) of
 * items from My Schedule.
 */
@Instrumented
public class MyScheduleHandler {

    /**
     * Tag used for every log line from this class.
     */
    private final static String TAG = "MyScheduleHandler";

    /**
     * Given an Activity object, remove it from My Schedule.
     * @param scheduleItem
     * @return 0 if successful, 4 if the item is null, or the non-zero code
     * from class EntityPolicyHelper that indicates the reason removal is not allowed
     */
    public static int removeFromSchedule(ScheduleItem scheduleItem) {
        EntityPolicyHelper policyHelper = new EntityPolicyHelper();
        if (scheduleItem != null) {
            // Only sessions from the activities table are checked against the removal policy;
            // other items are always removable here.
            if ("activities".equals(scheduleItem.getEntityTableName())) {
                int deleteResultCode = policyHelper.isRemovingFromScheduleAllowed(scheduleItem.getEntityRecordOid());
                if ( deleteResultCode != 0 ) {
                    return deleteResultCode;
                }
            }

            // A failed local save is only logged; the broadcast, analytics and sync below still
            // run.
            try {
                scheduleItem.saveWithStatus(ScheduleItem.Status.deleted);
            } catch (Exception e) {
                CCLogger.error(TAG, "removeFromSchedule",
                        String.format("Error - Could not delete scheduled item. scheduleItem = %s. Error message = %s", scheduleItem, e.getLocalizedMessage()), e);
            }

            // An item with a table name came from an entity such as a session; one without is a
            // personal appointment and is logged as such.
            if (!TextUtils.isEmpty(scheduleItem.getEntityTableName())) {
                // We should broadcast when a session is removed.
                SessionRegistrationState.sendAddRemoveBroadcast(false, scheduleItem.getEntityRecordOid());

                AnalyticsEngine.logEventScheduleItem(
                    TrackedParameterContext.ACTION_CONTEXT_DETAIL,
                    TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY,
                    TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED, 0,
                    scheduleItem);
            } else {
                AnalyticsEngine.logAppointment(scheduleItem, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
            }

            // False means the server delete did not go through; the local row is removed anyway,
            // so the user is told by a toast.
            final boolean isOnlineSync = MyScheduleSyncHelper.deleteFromSchedule(scheduleItem);
            if (!isOnlineSync) {
                // The toast is posted to the main thread because this may run on a worker thread.
                ThreadUtil.runOnMainThread(() -> {
                    Context context = ApplicationDelegate.getContext();
                    Toast.makeText(context,
                            R.string.appointment_offline_cancellation_toast,
                            Toast.LENGTH_SHORT)
                            .show();
                });
            }

            return 0;
        }
        // Code 4 means there was no item to remove.
        return 4;
    }

    /**
     * For a given entity, remove the associated schedule item from My Schedule, if possible.
     * @param tableName The table to which entityOid can be found.
     * @param entityOid The oid of the entity or schedule item to be removed.
     * @return The result of the removal, or 4 if there is no matching schedule entry.
     */
    public static int removeFromSchedule(@Nullable String tableName, String entityOid) {
        ScheduleItem item = null;
        // The table name match is case-insensitive for activities but exact for schedule_items.
        if ("activities".equalsIgnoreCase(tableName) ) {
            item = findScheduleItemBySessionOid(entityOid);
        } else if ("schedule_items".equals(tableName) ) {
            item = SyncObject.findFirstByOid(ScheduleItem.class, entityOid);
        }
        if (item != null) {
            return MyScheduleHandler.removeFromSchedule(item);
        } else {
            return 4;
        }
    }

    /**
     * Finds and returns the first ScheduleItem object in the local database with an
     * entity_record_oid matching the given oid.
     *
     * @param entityTableOid oid of the session in the activities table
     * @return the first ScheduleItem object in the database with the given entity_record_oid
     */
    public static ScheduleItem findScheduleItemBySessionOid(String entityTableOid) {

        // Matches on entity_record_oid alone and does not skip deleted rows, unlike
        // getScheduleItemFromSessionOid.
        return SyncObject.findFirstByCriteria(ScheduleItem.class,
                String.format("%s = ?", "entity_record_oid"),
                entityTableOid
        );
    }

    public static int addToSchedule(@NonNull Session session) {
        Event selectedEvent = Event.getSelectedEvent();
        EntityPolicyHelper policyHelper = new EntityPolicyHelper();
        // Code 4 is returned when no event is selected or session scheduling is off; code 3 for
        // any policy refusal, whatever the policy code was.
        if (selectedEvent != null && selectedEvent.isSessionSchedulingEnabled()) {
            int addPolicyViolationCode = policyHelper.isAddingSessionAllowed(session.getOid());
            if ( addPolicyViolationCode != 0 ) {
                return 3;
            } else {
                ScheduleItem scheduleItem = new ScheduleItem();
                scheduleItem.setEntityRecordOid(session.getOid());
                scheduleItem.setEntityTableName("activities");

                scheduleItem.setName(session.getName());
                scheduleItem.setLocation(session.getLocationName());

                // we have to find the location to get the lat/long
                Location location = SyncObject.findFirstByOid(Location.class, session.getLocationOid());
                // Coordinates stay unset when the location or either value is missing.
                if (location != null) {
                    if (location.getLongitude() != null) {
                        scheduleItem.setLongitude(Double.toString(location.getLongitude()));
                    }
                    if (location.getLatitude() != null) {
                        scheduleItem.setLatitude(Double.toString(location.getLatitude()));
                    }
                }

                scheduleItem.copyDateValueFromSyncObject(session, "start_datetime", "start_datetime");
                scheduleItem.copyDateValueFromSyncObject(session, "end_datetime", "end_datetime");

                scheduleItem.setStatus(ScheduleItem.Status.added);

                // if the schedule item already exists, we need to set oid and id
                ScheduleItem existingItem = SyncObject.findFirstByCriteria(ScheduleItem.class,
                        String.format("%s = ? and %s = ?", "entity_table_name", "entity_record_oid"),
                        scheduleItem.getEntityTableName(),
                        scheduleItem.getEntityRecordOid());

                // Reusing id and oid makes save update the existing row, such as one marked
                // deleted earlier, instead of adding a duplicate.
                if (existingItem != null) {
                    scheduleItem.setId(existingItem.getId());
                    scheduleItem.setOid(existingItem.getOid());
                }

                // Saved locally before the server sync so the item exists even offline.
                scheduleItem.save();
                // Sync the new schedule item to the server
                MyScheduleSyncHelper.addToSchedule(scheduleItem);

                // We should broadcast when a session is added.
                SessionRegistrationState.sendAddRemoveBroadcast(true, scheduleItem.getEntityRecordOid());

                AnalyticsEngine.logEventScheduleItem(
                    TrackedParameterContext.ACTION_CONTEXT_DETAIL,
                    TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY,
                    TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED, 0,
                    scheduleItem);

                return 0;
            }
        } else {
            return 4;
        }
    }

    public void addInvitee(ScheduleItemInvitee invitee) {
        try {
            invitee.saveWithState(ScheduleItemInvitee.State.PENDING);
            MyScheduleSyncHelper.addToInvitees(invitee);
        } catch (Exception e) {
            CCLogger.error(TAG, "addInvitee",
                    "Error - Could not add invitee. invitee = " + invitee, e);
        }
    }

    public void addInvitees(List<ScheduleItemInvitee> invitees) {
        if (invitees != null) {
            for (ScheduleItemInvitee invitee : invitees) {
                addInvitee(invitee);
            }
        }
    }

    public void updateScheduleItem(ScheduleItem item) {
        try {
            item.saveWithStatus(ScheduleItem.Status.updated);
            MyScheduleSyncHelper.updateScheduleItem(item);
        } catch (Exception e) {
            CCLogger.error(TAG, "updateScheduleItem",
                    String.format("Error - Could not update scheduled item. scheduleItem = %s. Error message = %s", item, e.getLocalizedMessage()), e);
        }
    }

    boolean updateInvitee(ScheduleItemInvitee invitee, ScheduleItemInvitee.State state,
                          TrackedParameterContext context) {
        try {
            invitee.saveWithState(state);
            AnalyticsEngine.logAppointment(invitee, context);

            return MyScheduleSyncHelper.updateInvitee(invitee);
        } catch (Exception e) {
            CCLogger.error(TAG, "updateInvitee",
                    String.format("Error - Could not update invitee. invitee = %s. Error message = %s", invitee, e.getLocalizedMessage()), e);
        }
        // Returns true after an exception, the same value as a successful or unauthenticated
        // update, so callers cannot tell a failure apart.
        return true;
    }

    // Use this method, sparingly, when you need to ensure that the Invitee is updated
    // asap.
    public void updateInviteeAsync(final String scheduleOid, final String userOid, final ScheduleItemInvitee.State state,
                                   final TrackedParameterContext context) {

        AsyncTask<Object, Void, Boolean> updateTask = new AsyncTask<Object, Void, Boolean>()	{

            @Override
            protected Boolean doInBackground(Object... params) {
                ScheduleItemInvitee invitee = ScheduleItemInvitee.findInvitee((String)params[0],(String)params[1]);
                // Parameters are read by position: 0 schedule oid, 1 user oid, 3 context; index 2
                // is passed but the captured state is used instead.
                return updateInvitee(invitee, state, (TrackedParameterContext)params[3]);
            }
        };

        AsyncTaskInstrumentation.execute(updateTask, (Object)scheduleOid, (Object)userOid, (Object)state, (Object)context);
    }


    /**
     * For a given schedule item, this method will return the Native
     * page viewer nx string URL.
     *
     * @param scheduleItem - a scheduleItem who's nx URL is being requested
     * @return - a string URL that can be launched directly into the nx-host app or null if the
     * URL cannot be generated
     */
    public String getNxUrlForScheduleItem(ScheduleItem scheduleItem) {
        // Returns null when there is no oid, for example for an item not yet synced.
        if (scheduleItem != null && scheduleItem.getOid() != null) {
            // Literal nx URL structure:
            // nx://detail?tableName=schedule_items&oid={scheduleItem.getOid}
            CompassUriBuilder uriBuilder = new CompassUriBuilder();
            uriBuilder._encodedPath("nx://detail");
            uriBuilder.appendQueryParameter("tableName", "schedule_items");
            uriBuilder.appendQueryParameter("oid", scheduleItem.getOid());
            return uriBuilder.toString();
        }
        return null;
    }

    /**
     * For a given schedule item, this method will return the Native
     * page viewer nx string URL of the associated source entity.
     * @param scheduleItem - the item who's source URL is being requested
     * @return - a string URL that can be launched directly into the nx-host app or null if the
     * URL cannot be generated
     */
    public String getNxUrlForActivity(ScheduleItem scheduleItem) {
        if (scheduleItem != null && scheduleItem.getEntityRecordOid() != null) {
            // Literal nx URL structure:
            // nx://detail?tableName=activities&oid={scheduleItem.getEntityRecordOid}
            CompassUriBuilder uriBuilder = new CompassUriBuilder();
            uriBuilder._encodedPath("nx://detail");
            uriBuilder.appendQueryParameter("tableName", "activities");
            uriBuilder.appendQueryParameter("oid", scheduleItem.getEntityRecordOid());
            return uriBuilder.toString();
        }
        return null;
    }

    /**
     * @param oid The oid of the session whose check in status is being requested.
     * @return AvailableAction.CHECKIN, AvailableAction.CHECKED_IN, or AvailableAction.NO_AVAILABLE_ACTION
     */
    public AvailableAction getNextAvailableCheckinUserAction(String tableName, String oid) {

        AvailableAction
                availableAction = AvailableAction.NO_AVAILABLE_ACTION;

        Event event = Event.getSelectedEvent();
        if (event == null) {
            return availableAction;
        }

        if (!event.isCheckinEnabled()) {
            return availableAction;
        }

        ScheduleItem scheduleItem = getScheduleItem(tableName, oid);
        // For a schedule item the session oid is its entity record oid; with no item only an
        // activities oid is used directly, else null.
        oid = scheduleItem != null ? scheduleItem.getEntityRecordOid()
                : tableName.equals("activities") ? oid : null;
        Session session = findSession(scheduleItem != null ? scheduleItem.getEntityTableName() : tableName, oid);
        // An item not linked to a session offers no check-in action.
        if (scheduleItem == null && session == null) {
            return availableAction;
        } else if (session != null && !session.userHasCheckedIn()){
            availableAction = AvailableAction.CHECKIN;
        } else if (session != null) {
            availableAction = AvailableAction.CHECKED_IN;
        }

        return availableAction;
    }

    private ScheduleItem getScheduleItem(String tableName, String oid) {
        ScheduleItem scheduleItem = null;
        if (tableName != null && oid != null) {
            if (tableName.equals("schedule_items")) {
                scheduleItem = getScheduleItemByOid(oid);
            } else if (tableName.equals("activities")) {
                scheduleItem = getScheduleItemFromSessionOid(oid);
            }
        }
        return scheduleItem;
    }

    private ScheduleItem getScheduleItemFromSessionOid(String sessionOid) {
        // Both schedule item lookups skip deleted rows; ifnull keeps rows with a null status from
        // being dropped by the comparison.
        String whereClause =
                String.format("%s = '%s'", "entity_table_name", "activities") + " and " +
                String.format("%s = ?", "entity_record_oid") + " and " +
                String.format("ifnull(%s, '') != '%s'", "status", ScheduleItem.Status.deleted);

        return SyncObject.findFirstByCriteria(ScheduleItem.class, whereClause, sessionOid);
    }

    private ScheduleItem getScheduleItemByOid(String oid) {
        String whereClause =
                String.format("%s = ?", "oid") + " and " +
                String.format("ifnull(%s, '') != '%s'", "status", ScheduleItem.Status.deleted);

        return SyncObject.findFirstByCriteria(ScheduleItem.class, whereClause, oid);
    }

    private Session findSession(String tableName, String oid) {
        if (tableName != null &&
                oid != null &&
                tableName.equalsIgnoreCase("activities")) {
                return SyncObject.findFirstByOid(Session.class, oid);
        } else {
            return null;
        }
    }
}
