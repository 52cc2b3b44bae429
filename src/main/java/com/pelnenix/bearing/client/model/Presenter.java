/*
 * Loads the presenters of a session with one raw SQL query. The query joins presenters to people,
 * their organization and their main image asset, and filters by the group restriction condition.
 * Each result row becomes an immutable Presenter read by column alias. The display methods derive
 * a name, a title line and initials from the stored parts.
 */
package com.pelnenix.bearing.client.model;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A person presenting a session (a presenters row joined with its people row and main image),
 * as shown on the session's detail page.
 */
public class Presenter {

    private final String personOid;
    private final String displayName;
    private final String title;
    private final String company;
    private final String role;
    private final String avatarUrl;
    private final String firstName;
    private final String lastName;

    /**
     * Arguments come in the order of the query's columns, which differs from the field order:
     * displayName precedes firstName and lastName.
     */
    Presenter(String personOid, String displayName, String firstName, String lastName, String title, String company,
              String role, String avatarUrl) {
        this.personOid = personOid;
        this.displayName = displayName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.title = title;
        this.company = company;
        this.role = role;
        this.avatarUrl = avatarUrl;
    }

    /**
     * The presenters of the session that the user may see (group restrictions apply), by
     * sequence and name.
     */
    @NonNull
    public static List<Presenter> getPresentersForActivityWithRelatedItems(String activityOid) {
        List<Presenter> result = new ArrayList<>();
        // A null or empty oid returns an empty list without running a query.
        if (TextUtils.isEmpty(activityOid)) {
            return result;
        }
        // company prefers the person's own non-empty organization_name over the linked
        // organization's. The outer joins keep presenters without an organization or image, and
        // GROUP BY p.oid leaves one row per person when several rows match. Ordering ignores case
        // and uses last_name when display_name is empty. The session oid is bound as a parameter.
        String sql = "SELECT p.oid AS person_oid, p.display_name, p.first_name, p.last_name, p.title, "
                + "COALESCE(NULLIF(p.organization_name, ''), o.organization_name) AS company, s.role AS role, "
                + "a.asset_url AS avatar_url "
                + "FROM presenters s JOIN people p ON p.oid = s.person_oid "
                + "LEFT OUTER JOIN organizations o ON o.oid = p.organization_oid "
                + "LEFT OUTER JOIN assets a ON a.entity_table_name = 'people' AND a.entity_record_oid = p.oid AND a.asset_type = 'IMAGE_MAIN' "
                + "WHERE s.activity_oid = ? AND (" + GroupRestriction.getRestrictionCondition("people", "p.oid") + ") "
                + "GROUP BY p.oid "
                + "ORDER BY COALESCE(NULLIF(p.display_name, ''), p.last_name) COLLATE NOCASE";
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(sql, activityOid);
        // A null cursor is treated as a session with no presenters.
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                result.add(new Presenter(
                        string(cursor, "person_oid"), string(cursor, "display_name"),
                        string(cursor, "first_name"), string(cursor, "last_name"),
                        string(cursor, "title"), string(cursor, "company"),
                        string(cursor, "role"), string(cursor, "avatar_url")));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // The index is -1 when the alias is absent, so a missing column and an SQL NULL both give
        // null.
        return (index >= 0 && !cursor.isNull(index)) ? cursor.getString(index) : null;
    }

    public String getPersonOid() {
        return personOid;
    }

    /** display_name, else "first last". */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        // With no display name, the parts are joined and trimmed; if both parts are missing, the
        // result is an empty string.
        return ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
    }

    public String getRole() {
        return role;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /** "Title, Company" (whichever is set). */
    public String getTitleAndCompany() {
        // For example, "CTO" and "Acme" give "CTO, Acme", "CTO" alone gives "CTO", and neither
        // gives an empty string.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(company)) {
            return title + ", " + company;
        }
        return !TextUtils.isEmpty(title) ? title : (company != null ? company : "");
    }

    /**
     * Takes the first and last initials from the trimmed names, so "ada" and "lovelace" give "AL".
     * When neither name is set, the first character of the display name is used. The result is
     * upper-cased in the default locale.
     */
    public String getInitials() {
        StringBuilder initials = new StringBuilder();
        if (firstName != null && !firstName.trim().isEmpty()) {
            initials.append(firstName.trim().charAt(0));
        }
        if (lastName != null && !lastName.trim().isEmpty()) {
            initials.append(lastName.trim().charAt(0));
        }
        if (initials.length() == 0 && !TextUtils.isEmpty(getDisplayName())) {
            initials.append(getDisplayName().charAt(0));
        }
        return initials.toString().toUpperCase(Locale.getDefault());
    }
}
