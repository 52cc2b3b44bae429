package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.TimeZoneDisplay;
import com.pelnenix.bearing.client.model.TimeZoneQueryStrategy;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;
import com.pelnenix.util.CCLogger;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes are not supported: insert returns null and delete and update return 0 without touching
 * any data, so callers only read through this provider.
 */
public class EventContentProvider extends ContentProvider {

    /**
     * Type identifier for organizations directories.
     */
    public static final int TYPE_ORGS = 1;

    /**
     * Type identifier for a single organization
     */
    public static final int TYPE_ORG = 2;

    /**
     * Type identifier for the activities directory
     */
    public static final int TYPE_ACTIVITY = 3;

    /**
     * Type identifier for a single activity
     */
    public static final int TYPE_ACTVTY = 4;

    /**
     * Type identifier for directory of people
     */
    public static final int TYPE_PEOPLE = 5;

    /**
     * Type identifier for a single person
     */
    public static final int TYPE_PERSON = 6;

    /**
     * The "pages" directory type.
     */
    public static final int TYPE_PAGES = 7;

    /**
     * Type identifier for a single page
     */
    public static final int TYPE_PAGE = 8;

    /**
     * Type identifier for a single location
     */
    public static final int TYPE_LOCATION = 10;

    /**
     * Type identifier for a single map
     */
    public static final int TYPE_MAP = 11;

    /**
     * Type identifier for the maps directory
     */
    public static final int TYPE_MAPS = 12;

    /**
     * Type identifier for the attendees directory
     */
    public static final int TYPE_ATTENDEES = 14;

    /**
     * Type identifier for the schedule_items directory
     */
    public static final int TYPE_SCHEDULE_ITEMS = 15;

    /**
     * Type identifier for the group_restrictions directory
     */
    public static final int TYPE_GROUP_RESTRICTIONS = 16;

    /**
     * Type identifier for the translations directory
     */
    public static final int TYPE_TRANSLATIONS = 17;

    /**
     * Type identifier for the 'entity_policies' directory
     */
    public static final int TYPE_ENTITY_POLICIES = 18;

    /**
     * Type identifier for the 'entity_policy_memberships' directory
     */
    public static final int TYPE_ENTITY_POLICY_MEMBERSHIPS = 19;

    /**
     * Type identifier for the 'notifications' directory
     */
    public static final int TYPE_NOTIFICATIONS = 20;

    /**
     * Type identifier for the 'social wall' list
     */
    public static final int TYPE_SOCIAL_WALL = 21;

    /**
     * Type identifier for the 'contacts' directory
     */
    public static final int TYPE_CONTACTS = 22;

    /**
     * Type identifier for the 'compass_items' directory
     */
    public static final int TYPE_COMPASS_ITEMS = 23;

    /**
     * Type identifier for the 'invitations' directory
     */
    public static final int TYPE_INVITATIONS = 24;

    /**
     * Multi-level lists directory
     */
    public static final int TYPE_MULTI_LEVEL_LISTS = 200;

    /**
     * Custom Lists directory
     */
    public static final int TYPE_CUSTOM_LISTS = 100;

    /**
     * Tracks or 'activity-tracks'
     */
    public static final int TYPE_TRACKS = 400;

    private static final String TAG = EventContentProvider.class.getSimpleName();

    // Tracks type resources
    public static final String[] activityTracksTypes = {
            "group-restrictions",
            "schedule-items",
            "activities"
    };

    /**
     * Maps a table name to the list path segments whose URIs must be notified when that table is
     * cleared; a table with no entry causes no notifications.
     */
    private static Map<String, List<String>> tableNameToListNames = new HashMap<String, List<String>>();

    static {
        // Clearing schedule_items notifies both the my-schedule and activity-tracks lists, because
        // both are built from schedule items.
        final List<String> scheduleNames = new ArrayList<String>();
        scheduleNames.add("my-schedule");
        scheduleNames.add("activity-tracks");
        tableNameToListNames.put("schedule_items", scheduleNames);
    }

    public static void notifyForTableDeletion(@NonNull final String tableName, @NonNull final String eventDatabaseOid, @NonNull final ContentResolver resolver) {
        if (tableNameToListNames.containsKey(tableName)) {
            List<String> lists = tableNameToListNames.get(tableName);
            // containsKey has already passed, so this only guards against a key that was mapped to
            // null.
            if (lists != null) {
                for (String listName : lists) {
                    resolver.notifyChange(buildBasicList(eventDatabaseOid, listName).build(), null);
                }
            }
        }
    }

    /**
     * The two query parameters set here are exactly the ones query reads for
     * TYPE_MY_SCHEDULE_DATES to filter by the current user and drop declined invitations. With a
     * null event the parameters are appended to an empty builder, and the result matches no
     * pattern.
     */
    public static Uri buildMyScheduleDatesUri(Event event) {
        Uri.Builder builder = buildListUri(event, "my_schedule_dates");
        builder.appendQueryParameter("user_ident", User.getInstance().getIdent());
        builder.appendQueryParameter("ignore_state", ScheduleItemInvitee.State.DECLINED.value());
        return builder.build();
    }

    /**
     * The "schedule_dates" directory type.
     */
    public static final int TYPE_SCHEDULE_DATES = 500;

    /**
     * The "my_schedule_dates" directory type.
     */
    public static final int TYPE_MY_SCHEDULE_DATES = 700;

    /**
     * The "my-schedule" directory type.
     */
    public static final int TYPE_MY_SCHEDULE = 600;

    /**
     * Type identifier for the bare event path.
     */
    public static final int TYPE_UNKNOWN = 1000;

    /**
     * The content provider authority.
     * This is initialized by invoking {@link #getAuthority()}.
     */
    public static final String AUTHORITY;

    static {
        // Must run before the uriMatcher block below, which registers every pattern under
        // AUTHORITY; static blocks execute top to bottom.
        AUTHORITY = getAuthority();
    }

    /**
     * The URI Matcher used by this content provider.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        // Directories
        uriMatcher.addURI(AUTHORITY, "*/organizations", TYPE_ORGS);
        // In every pattern the leading * matches one segment, the event database oid, which query
        // later reads as path segment 0. Only some of the registered codes have a case in query;
        // the others fall through to the logged default and return null.
        uriMatcher.addURI(AUTHORITY, "*/activities", TYPE_ACTIVITY);
        uriMatcher.addURI(AUTHORITY, "*/people", TYPE_PEOPLE);
        uriMatcher.addURI(AUTHORITY, "*/pages", TYPE_PAGES);
        uriMatcher.addURI(AUTHORITY, "*/maps", TYPE_MAPS);
        uriMatcher.addURI(AUTHORITY, "*/attendees", TYPE_ATTENDEES);
        uriMatcher.addURI(AUTHORITY, "*/group-restrictions", TYPE_GROUP_RESTRICTIONS);
        uriMatcher.addURI(AUTHORITY, "*/translations", TYPE_TRANSLATIONS);
        uriMatcher.addURI(AUTHORITY, "*/entity-policies", TYPE_ENTITY_POLICIES);
        uriMatcher.addURI(AUTHORITY, "*/entity-policy-memberships", TYPE_ENTITY_POLICY_MEMBERSHIPS);
        uriMatcher.addURI(AUTHORITY, "*/notifications", TYPE_NOTIFICATIONS);
        uriMatcher.addURI(AUTHORITY, "*/socialwall_items", TYPE_SOCIAL_WALL);
        uriMatcher.addURI(AUTHORITY, "*/contacts", TYPE_CONTACTS);
        uriMatcher.addURI(AUTHORITY, "*/compass-items", TYPE_COMPASS_ITEMS);

        // Rows
        uriMatcher.addURI(AUTHORITY, "*/organizations/*", TYPE_ORG);
        // In the row patterns the second * matches exactly one segment after the directory name.
        // None of these row codes is handled by query.
        uriMatcher.addURI(AUTHORITY, "*/activities/*", TYPE_ACTVTY);
        uriMatcher.addURI(AUTHORITY, "*/people/*", TYPE_PERSON);
        uriMatcher.addURI(AUTHORITY, "*/pages/*", TYPE_PAGE);
        uriMatcher.addURI(AUTHORITY, "*/maps/*", TYPE_MAP);
        uriMatcher.addURI(AUTHORITY, "*/locations/*", TYPE_LOCATION);
        // The code for this pattern is a bare 13, which has no named constant and no case in
        // query.
        uriMatcher.addURI(AUTHORITY, "*/attendees/*", 13);

        // Multi-level lists and tracks
        uriMatcher.addURI(AUTHORITY, "*/multi-level-lists", TYPE_MULTI_LEVEL_LISTS);
        // The directory form and the one-segment form share TYPE_TRACKS, so query handles them
        // identically; handleTracks never reads the extra segment.
        uriMatcher.addURI(AUTHORITY, "*/activity-tracks", TYPE_TRACKS);
        uriMatcher.addURI(AUTHORITY, "*/activity-tracks/*", TYPE_TRACKS);

        // Dates
        uriMatcher.addURI(AUTHORITY, "*/schedule_dates", TYPE_SCHEDULE_DATES);

        // Schedule
        uriMatcher.addURI(AUTHORITY, "*/schedule-items", TYPE_SCHEDULE_ITEMS);
        // As with tracks, the schedule-items directory and its one-segment child resolve to the
        // same code.
        uriMatcher.addURI(AUTHORITY, "*/schedule-items/*", TYPE_SCHEDULE_ITEMS);

        // My Schedule
        uriMatcher.addURI(AUTHORITY, "*/my-schedule", TYPE_MY_SCHEDULE);
        // Both my-schedule forms resolve to TYPE_MY_SCHEDULE and reach handleMySchedule with the
        // same arguments.
        uriMatcher.addURI(AUTHORITY, "*/my-schedule/*", TYPE_MY_SCHEDULE);

        //My Schedule dates
        uriMatcher.addURI(AUTHORITY, "*/my_schedule_dates", TYPE_MY_SCHEDULE_DATES);

        // Custom lists
        uriMatcher.addURI(AUTHORITY, "*/custom-lists", TYPE_CUSTOM_LISTS);
        // Multi-level and custom lists register the child form with the same code as the directory
        // form; neither code is handled by query.
        uriMatcher.addURI(AUTHORITY, "*/multi-level-lists/*", TYPE_MULTI_LEVEL_LISTS);
        uriMatcher.addURI(AUTHORITY, "*/custom-lists/*", TYPE_CUSTOM_LISTS);

        // Map locations
        uriMatcher.addURI(AUTHORITY, "*/map*/locations*/", 300);

        // TYPE_UNKNOWN has no case in query, so a match here is logged and answered with null.
        uriMatcher.addURI(AUTHORITY, "*/", TYPE_UNKNOWN);

        // Invitations
        uriMatcher.addURI(AUTHORITY, "*/invitations", TYPE_INVITATIONS);
    }

    /**
     * Nothing is opened here; every query fetches the database from StorageManager when it runs.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The URI must have at least one path segment, because segment 0 is read before matching. A
     * match on a code without a case returns null.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Stays null when the code is unhandled or when a handler declines, for example because
        // the oid is not the active event or no database is available.
        Cursor result = null; // the cursor to the query results to return
        String eventId = uri.getPathSegments().get(0);
        switch (uriMatcher.match(uri)) {
            // Only the tracks, notifications, invitations, social wall, contacts and compass items
            // cases register the request URI for change notifications. Cursors from the other
            // cases are not re-queried by observers when data changes.
            case TYPE_TRACKS:
                result = handleTracks(eventId, "a_v_schedule_activity_tracks", projection, selection, selectionArgs, sortOrder);
                setNotificationUriForCursor(result, uri);
                break;
            case TYPE_ACTIVITY:
                result = handleActivity(eventId, projection, selection, selectionArgs, sortOrder);
                break;
            case TYPE_SCHEDULE_ITEMS:
                result = handleScheduleItems(eventId, projection, selection, selectionArgs, sortOrder);
                break;
            case TYPE_MY_SCHEDULE:
                result = handleMySchedule(eventId, projection, selection, selectionArgs, sortOrder);
                break;
            case TYPE_SCHEDULE_DATES:
                // Passes no filter, so every date label in the outline view is returned.
                result = handleScheduleDates("a_v_schedule_activity_tracks_outline", eventId, null, null);
                break;
            case TYPE_MY_SCHEDULE_DATES:
                // These are the parameters that buildMyScheduleDatesUri adds.
                final String user_ident = uri.getQueryParameter("user_ident");
                final String decline_state = uri.getQueryParameter("ignore_state");
                String whereClause = null;
                String[] whereArgs = null;

                // The filter is applied only when both parameters are present and non-empty;
                // otherwise the dates come unfiltered from the my-schedule outline view.
                if (!TextUtils.isEmpty(user_ident) && !TextUtils.isEmpty(decline_state)) {
                    // Turning each ? into ?1 binds every placeholder in the user criteria to the
                    // first argument, the user ident, and ?2 binds the state to exclude. For
                    // example, "a = ? OR b = ?" becomes "((a = ?1 OR b = ?1) AND
                    // ifnull(my_invitation_state, '') != ?2)". The ifnull keeps rows whose state
                    // is NULL, because '' differs from the excluded state.
                    whereClause = ScheduleCriteriaHelper.getUserFilterCriteria().replace("?", "?1");
                    whereClause = "((" + whereClause + ") AND ifnull(my_invitation_state, '') != ?2)";
                    whereArgs = new String[]{
                        user_ident,
                        decline_state
                    };
                }
                result = handleScheduleDates("a_v_my_schedule_activity_tracks_outline", eventId, whereClause, whereArgs);
                break;
            case TYPE_NOTIFICATIONS:
                result = queryNotifications(uri, eventId, projection, selection, selectionArgs, sortOrder);
                break;
            case TYPE_INVITATIONS:
                result = queryInvitations(uri, eventId, projection, selection, selectionArgs, sortOrder);
                break;
            case TYPE_SOCIAL_WALL:
                result = querySocialWallItems(uri, eventId, projection, selection, selectionArgs, sortOrder);
                break;
            case TYPE_CONTACTS:
                result = queryContacts(uri, eventId, projection, selection, selectionArgs, sortOrder);
                break;
            case TYPE_COMPASS_ITEMS:
                result = queryCompassItems(uri, eventId, projection, selection, selectionArgs, sortOrder);
                break;
            default:
                // Also reached for UriMatcher.NO_MATCH; the caller receives null.
                CCLogger.warn(TAG, "query: ", "implementation not defined and will be ignored.  uri=" + uri);
        }
        return result;
    }

    /**
     * Shared query path. It runs only when eventDatabaseOid equals the active event database oid
     * and returns null otherwise, or null with a logged error when no database holder is
     * available. tableName goes into the FROM clause, so it may be a plain table or a subquery
     * string; groupBy, having and limit are passed through unchanged.
     */
    static Cursor handleQuery(String eventDatabaseOid, String tableName, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
        Cursor result = null;
        if (eventDatabaseOid.equals(StorageManager.getActiveEventDatabaseOid())) {
            final SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();

            if (db != null) {
                SQLiteQueryBuilderHolder queryBuilder = db.getSQLiteQueryBuilder();
                queryBuilder.setTables(tableName);
                result = queryBuilder.query(projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
            } else {
                CCLogger.error(TAG, "handleQuery", "Error getting db holder for event", new Exception(TAG));
            }
        }
        return result;
    }

    /**
     * Plain query against the activities table; it gets no notification URI.
     */
    private Cursor handleActivity(String eventDatabaseOid, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return handleQuery(eventDatabaseOid, "activities", projection, selection, selectionArgs, null, null, sortOrder, null);
    }

    /**
     * Passes only when the oid is the selected event, and then handleQuery also requires it to be
     * the active database, so both must match. Grouping by oid collapses rows that share an oid
     * into one. Returns null when the event is not selected or getSelectedEvent returns null.
     */
    static Cursor handleTracks(String eventDatabaseOid, String dbTableName, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        String groupByColumn = "oid";
        String selectingEventDatabaseOid = Event.getSelectedEventOid();

        if (eventDatabaseOid.equals(selectingEventDatabaseOid)) {
            Event event = Event.getSelectedEvent();
            if (event != null) {
                TimeZoneQueryStrategy queryStrategy = TimeZoneDisplay.getTimeZoneStrategy(event);
                // The strategy for the event's time zone display turns the view name into the FROM
                // source.
                String subQuery = queryStrategy.getTableOrSubquery(dbTableName);
                result = handleQuery(eventDatabaseOid, subQuery, projection, selection, selectionArgs, groupByColumn, null, sortOrder, null);

            }
        }

        return result;
    }

    /**
     * When appt_integ_accept_decline is off, adds a condition on appointment_type to the
     * selection. For example, selection "track_oid = ?" with args {"7"} becomes "track_oid = ? AND
     * ( appointment_type IS NULL OR appointment_type!= ? )" with args {"7", "external"}. The
     * argument goes last because placeholders bind by position and the new clause is at the end.
     */
    private Cursor handleScheduleItems(String eventDatabaseOid, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        if (!ApplicationSettings.isFeatureEnabled("appt_integ_accept_decline")) {
            // When the feature is off, external appointments are hidden. The clause is appended to
            // the caller's selection, if any.
            selection = (selection == null ? "" : selection + " AND ") + "( appointment_type IS NULL OR appointment_type!= ? )";

            // The list is one longer than the array passed to toArray, so toArray allocates a new
            // array and the caller's array is left unchanged.
            if (selectionArgs != null) {
                List<String> args = new ArrayList<String>(Arrays.asList(selectionArgs));
                args.add("external");
                selectionArgs = args.toArray(selectionArgs);
            } else {
                selectionArgs = new String[]{"external"};
            }
        }

        return handleQuery(eventDatabaseOid, "schedule_items", projection, selection, selectionArgs, null, null, sortOrder, null);
    }

    /**
     * Queries the my-schedule view without grouping. The oid must equal both the active database
     * oid and the selected event oid, and the selected event must be non-null; otherwise the
     * result is null.
     */
    static Cursor handleMySchedule(String eventDatabaseOid, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        String groupByColumn = null;
        String selectingEventDatabaseOid = StorageManager.getActiveEventDatabaseOid();

        if (eventDatabaseOid.equals(selectingEventDatabaseOid)) {

            // Same rule as handleScheduleItems, written with ifnull: a NULL appointment_type
            // becomes '', which is not "external", so such rows are kept.
            if (!ApplicationSettings.isFeatureEnabled("appt_integ_accept_decline")) {
                selection = (selection == null ? "" : selection + " AND ") + "ifnull(appointment_type, '') != ? ";

                if (selectionArgs != null) {
                    List<String> args = new ArrayList<String>(Arrays.asList(selectionArgs));
                    args.add("external");
                    selectionArgs = args.toArray(selectionArgs);
                } else {
                    // With no caller arguments, the excluded type is the only bound value.
                    selectionArgs = new String[1];
                    selectionArgs[0] = "external";
                }
            }

            if (eventDatabaseOid.equals(Event.getSelectedEventOid())) {

                Event event = Event.getSelectedEvent();

                if (event != null) {
                    TimeZoneQueryStrategy strategy = TimeZoneDisplay.getTimeZoneStrategy(event);
                    String subQuery = strategy.getTableOrSubquery("a_v_my_schedule_activity_tracks");

                    result = handleQuery(eventDatabaseOid, subQuery, projection, selection, selectionArgs, groupByColumn, null, sortOrder, null);
                }
            }

        }

        return result;
    }

    /**
     * Returns one row per distinct date label of the given outline view. The parameter named
     * sortColumn is passed in the selection position of qb.query, so it acts as the WHERE clause
     * with selectionArgs. query passes the my-schedule user filter through it.
     */
    static Cursor handleScheduleDates(String dbTableName, String eventDatabaseOid, String sortColumn, String[] selectionArgs) {
        Cursor result = null;
        String groupByColumn = "display_text";
        String selectingEventDatabaseOid = StorageManager.getActiveEventDatabaseOid();

        if (eventDatabaseOid.equals(selectingEventDatabaseOid)) {

            Event event = Event.getSelectedEvent();

            // Requires the selected event to be the same event as the active database, besides
            // being non-null.
            if (event != null && eventDatabaseOid.equals(event.getOid())) {

                SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();

                if (db == null) {
                    CCLogger.error(TAG, "handleScheduleDates", "Error getting writeable database");
                    return null;
                }
                
                SQLiteQueryBuilderHolder qb = db.getSQLiteQueryBuilder();
                Map<String, String> projectionMap = new HashMap<String, String>();
                // Quotes are doubled because both labels are pasted into SQL string literals
                // below; "Don't" becomes "Don''t", which keeps the literal from ending early.
                String beforeEventMessage = ApplicationDelegate.getContext().getResources().getString(R.string.schedule_schedule_before_event).replace("'", "''");
                String afterEventMessage = ApplicationDelegate.getContext().getResources().getString(R.string.schedule_schedule_after_event).replace("'", "''");

                TimeZoneQueryStrategy strategy = TimeZoneDisplay.getTimeZoneStrategy(event);
                String displayTimeColumn = strategy.getDisplayTimeExpression();
                String beforeEventExpr = strategy.getBeforeEventExpression();
                String afterEventExpr = strategy.getAfterEventExpression();

                // Rows matching the before-event expression get the before label, rows matching
                // the after-event expression get the after label, and the rest get the strategy's
                // display time. Grouping by display_text then folds all before rows into one row
                // and all after rows into another.
                String combinedDisplayExpression = "CASE " + " WHEN " + beforeEventExpr + " THEN '" + beforeEventMessage
                        + "' WHEN " + afterEventExpr + " THEN '" + afterEventMessage + "' ELSE " + displayTimeColumn
                        + " END AS display_text";

                projectionMap.put("display_text", combinedDisplayExpression);
                // Adds an _id column alongside display_text. MIN(rowid) gives each group one id
                // taken from one of its rows.
                projectionMap.put("_id", "MIN(rowid) AS _id");
                qb.setProjectionMap(projectionMap);

                String subQuery = strategy.getTableOrSubquery(dbTableName);
                qb.setTables(subQuery);

                // Orders the before label first (0), the date labels next (1) and the after label
                // last (2); within the dates, the labels are sorted by their text in ascending
                // order.
                String sortColumnExpression = "CASE WHEN display_text = '" + beforeEventMessage + "' THEN 0 WHEN " +
                        "display_text = '" + afterEventMessage + "' THEN 2 ELSE 1 END, display_text asc";

                result = qb.query(null, sortColumn, selectionArgs, groupByColumn, null, sortColumnExpression);
            }

            // otherwise the event isn't the selected one, so nothing is queried

        }

        // Null when the oid is not active, not the selected event, or no database exists.
        return result;
    }

    /**
     * A null cursor from handleQuery is returned as is; setNotificationUriForCursor ignores it.
     */
    private Cursor queryNotifications(Uri uri, String eventDatabaseOid, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = handleQuery(eventDatabaseOid, "notifications", projection, selection, selectionArgs, null, null, sortOrder, null);
        setNotificationUriForCursor(cursor, uri);
        return cursor;
    }

    /**
     * Joins each schedule item to its non-organizer invitee rows and its organizer row in
     * schedule_item_invitees, then to the organizer's attendee row by ident. The LEFT OUTER joins
     * keep items that have no such rows, with NULL columns. An item with several non-organizer
     * invitees yields one row per invitee.
     */
    private Cursor queryInvitations(Uri uri, String eventDatabaseOid, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        if (eventDatabaseOid.equals(StorageManager.getActiveEventDatabaseOid())) {
            final SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();

            if (db == null) {
                // Returns before registering a notification URI, with no log entry.
                return null;
            }

            SQLiteQueryBuilderHolder queryBuilder = db.getSQLiteQueryBuilder();

            String invitee =
                    "LEFT OUTER JOIN schedule_item_invitees AS invitee ON invitee.schedule_item_oid = schedule_items.oid AND invitee.is_organizer = 0";
            String requester =
                    "LEFT OUTER JOIN schedule_item_invitees AS requester ON requester.schedule_item_oid = schedule_items.oid AND requester.is_organizer = 1";
            String requesterInfo = "LEFT OUTER JOIN attendees AS requester_info ON requester_info.ident = requester.ident";

            queryBuilder.setTables("schedule_items " + invitee + " " + requester + " " + requesterInfo);
            // Column names requested through projection are resolved by Invitation's projection
            // map against the invitee, requester and requester_info aliases.
            queryBuilder.setProjectionMap(Invitation.getProjection());

            cursor = queryBuilder.query(projection, selection, selectionArgs, null, null, sortOrder);
        }

        setNotificationUriForCursor(cursor, uri);
        return cursor;
    }

    /**
     * Skips when the cursor is null, when the provider has no context yet, or when no resolver is
     * available. Otherwise the cursor watches the full request URI, so notifyChange on that URI
     * makes observers reload.
     */
    private void setNotificationUriForCursor(@Nullable final Cursor cursor, @NonNull final Uri uri) {
        if (cursor != null && getContext() != null) {
            final ContentResolver contentResolver = getContext().getContentResolver();
            if (contentResolver != null) {
                cursor.setNotificationUri(contentResolver, uri);
            }
        }
    }

    /**
     * Same shape as queryNotifications, over socialwall_items.
     */
    private Cursor querySocialWallItems(Uri uri, String eventDatabaseOid, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = handleQuery(eventDatabaseOid, "socialwall_items", projection, selection, selectionArgs, null, null, sortOrder, null);
        setNotificationUriForCursor(cursor, uri);
        return cursor;
    }

    /**
     * Same shape as queryNotifications, over contacts.
     */
    private Cursor queryContacts(Uri uri, String eventDatabaseOid, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = handleQuery(eventDatabaseOid, "contacts", projection, selection, selectionArgs, null, null, sortOrder, null);
        setNotificationUriForCursor(cursor, uri);
        return cursor;
    }

    /**
     * Same shape as queryNotifications, over compass_items.
     */
    private Cursor queryCompassItems(Uri uri, String eventDatabaseOid, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = handleQuery(eventDatabaseOid, "compass_items", projection, selection, selectionArgs, null, null, sortOrder, null);
        setNotificationUriForCursor(cursor, uri);
        return cursor;
    }

    /**
     * Nothing is inserted; null tells the caller no row URI exists.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Reports zero rows updated without changing anything.
        return 0;
    }

    /**
     * Decides only from segment 1, the type after the event oid. custom-lists and locations each
     * get their own directory type. maps gets the locations type when segment 4 is "locations";
     * for example, E/maps/M/x/locations has segments [E, maps, M, x, locations]. Any other maps
     * path gets the maps type, and every other path returns null.
     */
    @Override
    public String getType(Uri uri) {
        String mimeType = null;
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments != null && pathSegments.size() >= 2) {
            // Held as Object, but String.equals on the literals still compares text.
            Object str = pathSegments.get(1);
            String authority = getAuthority();
            if ("custom-lists".equals(str)) {
                mimeType = "vnd.android.cursor.dir/" + authority + "." + "custom-lists";
            } else if ("locations".equals(str)) {
                mimeType = "vnd.android.cursor.dir/" + authority + "." + "locations";
            } else if ("maps".equals(str)) {
                if (pathSegments.size() >= 5 && "locations".equals(pathSegments.get(4))) {
                    mimeType = "vnd.android.cursor.dir/" + authority + "." + "locations";
                } else {
                    mimeType = "vnd.android.cursor.dir/" + authority + "." + "maps";
                }
            }
        }
        return mimeType;
    }

    /**
     * Retrieves the base Uri.Builder for EventContentProvider based on the eventDatabaseOid.
     *
     * @return a Uri.Builder with the eventDatabaseOid (event id) in the path.
     */
    @NonNull
    private static Uri.Builder getBaseAuthority(@NonNull final String eventDatabaseOid) {
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority(getAuthority());
        builder.appendPath(eventDatabaseOid);

        return builder;
    }

    /**
     * A null event gives an empty builder instead of throwing.
     */
    @NonNull
    public static Uri.Builder buildListUri(@Nullable final Event event, @NonNull String contentType) {
        return buildBasicList(event, contentType);
    }

    @NonNull
    public static Uri.Builder buildEntityUri(@Nullable final Event event, @NonNull String contentType) {
        // A null event becomes a null oid, which buildBasicList also turns into an empty builder.
        return buildEntityUri(event == null ? null : event.getOid(), contentType);
    }

    /**
     * Builds a Uri.Builder for the given content type of an event database.
     */
    @NonNull
    public static Uri.Builder buildEntityUri(@Nullable final String eventDatabaseOid, @NonNull String contentType) {
        return buildBasicList(eventDatabaseOid, contentType);
    }

    /** The same, from {event database oid, content type} (the form some callers use). */
    @NonNull
    public static Uri.Builder buildEntityUri(@NonNull String[] eventOidAndContentType) {
        // Element 0 must be the event database oid and element 1 the content type; any further
        // elements are ignored.
        return buildEntityUri(eventOidAndContentType[0], eventOidAndContentType[1]);
    }

    /**
     * Creates a Uri.Builder that is empty if the event is null.
     *
     * @param event to build the list.
     * @return a Uri.Builder that is safe to append to
     */
    @NonNull
    private static Uri.Builder buildBasicList(@Nullable final Event event, @NonNull String passedInPathSegment) {
        // Callers can still append to and build the empty builder without a null check, but the
        // resulting URI matches no pattern.
        if (event == null) {
            return new Uri.Builder();
        }
        return buildBasicList(event.getOid(), passedInPathSegment);
    }

    /**
     * Creates a builder that will have a path segment of passedInPathSegment (concatenated after the event database oid)
     *
     * @param passedInPathSegment path segment to be appended after the event database oid
     * @return a builder that can have additional path segments or query strings
     */
    @NonNull
    private static Uri.Builder buildBasicList(@Nullable final String eventDatabaseOid, @NonNull String passedInPathSegment) {

        // Both a null oid and an empty oid produce the empty builder.
        if (TextUtils.isEmpty(eventDatabaseOid)) {
            return new Uri.Builder();
        }

        final Uri.Builder uri = getBaseAuthority(eventDatabaseOid);
        uri.appendPath(passedInPathSegment);
        return uri;
    }
    
    /**
     * Always notifies the given URI. When that URI matches the group-restrictions directory, it
     * also notifies the event's activity-tracks list, whose rows depend on group restrictions. The
     * switch sets type only for that match, so no other URI causes the second notification.
     */
    public static void notifyForUri(Uri uri, Event event, ContentResolver resolver) {

        resolver.notifyChange(uri, null);

        String type = null;

        switch (uriMatcher.match(uri)) {
            case EventContentProvider.TYPE_GROUP_RESTRICTIONS:
                type = "group-restrictions";
                break;
        }

        // A null type is never contained in the list, so unmatched URIs stop after the first
        // notification.
        if (Lists.newArrayList(activityTracksTypes).contains(type)) {
            resolver.notifyChange(buildListUri(event, "activity-tracks").build(), null);
        }
    }

    /**
     * Retrieves the content provider authority of the event provider.
     *
     * @return the content provider authority
     */
    private static String getAuthority() {
        // URIs built here reach this provider only if this string equals the authority the
        // provider is registered under.
        return "com.pelnenix.appxPLqhtIhZu.event.provider";
    }
}
