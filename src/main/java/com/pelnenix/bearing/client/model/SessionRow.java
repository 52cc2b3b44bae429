/*
 * Loads the short rows of a session list on a detail page with one raw SQL query and keeps them as
 * immutable values. getSessions picks the filter by SessionType and binds the given oid as the
 * only argument. SQL builds each row's comma-joined presenter names, and a reused Session object
 * turns the date text into Dates. An empty oid or a null cursor gives an empty list.
 */
package com.pelnenix.bearing.client.model;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A session listed on a detail page: one of a session's subsessions, a session related to it
 * (table related_activities: activity_oid, related_activity_oid), or a session of a speaker or a
 * location, with its presenters' names.
 */
public class SessionRow {

    /**
     * The type only picks the WHERE clause in getSessions; RELATED is handled by the default
     * branch there.
     */
    public enum SessionType {
        RELATED,
        SUBSESSION,
        /** the sessions a person (people oid) presents */
        PRESENTED_BY,
        /** the sessions held at a location (locations oid) */
        AT_LOCATION
    }

    private final String oid;
    private final String name;
    private final Date startDatetime;
    private final Date endDatetime;
    private final String presenterList;

    /**
     * Package-private because rows are built by getSessions. presenterList is null when the
     * session has no presenters, since GROUP_CONCAT over no rows gives NULL.
     */
    SessionRow(String oid, String name, Date startDatetime, Date endDatetime, String presenterList) {
        this.oid = oid;
        this.name = name;
        this.startDatetime = startDatetime;
        this.endDatetime = endDatetime;
        this.presenterList = presenterList;
    }

    /**
     * The subsessions of (or the sessions related to) the session, or the sessions of a person or
     * a location (see {@link SessionType}), by start time.
     */
    @NonNull
    public static List<SessionRow> getSessions(@NonNull SessionType type, String sessionOid) {
        List<SessionRow> rows = new ArrayList<>();
        // Without an oid there is nothing to bind, so the query is skipped.
        if (TextUtils.isEmpty(sessionOid)) {
            return rows;
        }
        // Each clause has exactly one placeholder, and it is always bound to sessionOid, whether
        // that holds a session, person or location oid.
        String where;
        switch (type) {
            case SUBSESSION:
                where = "a.parent_activity_oid = ?";
                break;
            case PRESENTED_BY:
                where = "a.oid IN (SELECT activity_oid FROM presenters WHERE person_oid = ?)";
                break;
            case AT_LOCATION:
                where = "a.location_oid = ?";
                break;
            // RELATED, and any type without its own case, follows related_activities from the
            // given session to the sessions related to it.
            default:
                where = "a.oid IN (SELECT related_activity_oid FROM related_activities WHERE activity_oid = ?)";
                break;
        }
        // Each presenter is named by display_name when that is non-empty, else by first and last
        // name joined with a space, and the names are joined with ", ". The group restriction is
        // ANDed on. Sessions with the same start time are ordered by name, ignoring case.
        String sql = "SELECT a.oid AS oid, a.name AS name, a.start_datetime AS start_datetime, a.end_datetime AS end_datetime, "
                + "(SELECT GROUP_CONCAT(COALESCE(NULLIF(p.display_name, ''), p.first_name || ' ' || p.last_name), ', ') "
                + "FROM presenters s JOIN people p ON p.oid = s.person_oid WHERE s.activity_oid = a.oid) AS presenter_list "
                + "FROM activities a WHERE " + where + " AND (" + GroupRestriction.getRestrictionCondition("activities", "a.oid") + ") "
                + "ORDER BY a.start_datetime, a.name COLLATE NOCASE";
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(sql, sessionOid);
        if (cursor == null) {
            return rows;
        }
        try {
            // One Session serves only as a date parser. Both date columns are overwritten on every
            // row before they are read, so no value carries over from the previous row.
            Session parser = new Session();
            while (cursor.moveToNext()) {
                parser.put("start_datetime", cursor.getString(cursor.getColumnIndexOrThrow("start_datetime")));
                parser.put("end_datetime", cursor.getString(cursor.getColumnIndexOrThrow("end_datetime")));
                rows.add(new SessionRow(
                        cursor.getString(cursor.getColumnIndexOrThrow("oid")),
                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        parser.getStartDatetime(), parser.getEndDatetime(),
                        cursor.getString(cursor.getColumnIndexOrThrow("presenter_list"))));
            }
        } finally {
            // Closed in finally so the cursor is released even when a column lookup throws.
            cursor.close();
        }
        return rows;
    }

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public Date getStartDatetime() {
        return startDatetime;
    }

    public Date getEndDatetime() {
        return endDatetime;
    }

    public String getPresenterList() {
        return presenterList;
    }
}
