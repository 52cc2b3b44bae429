/*
 * Builds the SQL selection and bound arguments for the attendee list. The visibility filter is
 * always applied, and a LIKE match over five columns is added while a search term is set. The
 * constructor trims the term once, and isSearching decides which form is used. getLikeWhereClause
 * and getLikeWhereValues must stay in step, with one bound value per LIKE condition in column
 * order.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

/**
 * Criteria of the attendee list: only attendees visible on the list (the flag may be stored as
 * '1', 't' or 'true', as the list's total count reads it), and while searching a term matched
 * against the attendee's name, title and organization columns (alias "a." of the attendee
 * provider). The pages and the search count both use {@link #getLikeWhereClause()}.
 */
public class AttendeeListSearchByCriteria {

    /**
     * The order here fixes the order of both the clause's conditions and the bound values, so
     * adding a column adds one of each.
     */
    private static final String[] SEARCH_FIELDS = {
            "a.first_name", "a.last_name", "a.suffix", "a.job_title", "a.organization_name"
    };

    private static final String VISIBLE_CRITERIA = "a.visible_on_attendee_list IN ('1', 't', 'true')";

    private final String searchTerm;

    public AttendeeListSearchByCriteria(@Nullable String searchTerm) {
        // Trimming turns a whitespace-only term such as "   " into an empty one, which counts as
        // not searching; "  Ann " is stored as "Ann".
        this.searchTerm = searchTerm == null ? null : searchTerm.trim();
    }

    @Nullable
    public String getSearchTerm() {
        return searchTerm;
    }

    public boolean isSearching() {
        return !TextUtils.isEmpty(searchTerm);
    }

    /**
     * @return "(visible) AND (a.first_name LIKE ? OR ...)" while searching, otherwise the visibility
     * criteria alone
     */
    @NonNull
    public String getLikeWhereClause() {
        if (!isSearching()) {
            return VISIBLE_CRITERIA;
        }
        // With five fields the result is the visibility test in parentheses, then AND, then five
        // conditions joined by OR in one parenthesized group, so an OR can never bypass the
        // visibility test.
        StringBuilder where = new StringBuilder("(").append(VISIBLE_CRITERIA).append(") AND (");
        for (int i = 0; i < SEARCH_FIELDS.length; i++) {
            if (i > 0) {
                where.append(" OR ");
            }
            where.append(SEARCH_FIELDS[i]);
            where.append(DatabaseQueryHelper.getBoundedLikeStatement());
        }
        return where.append(")").toString();
    }

    /**
     * @return one bound value per field of {@link #getLikeWhereClause()}, or null when not searching
     */
    @Nullable
    public String[] getLikeWhereValues() {
        if (!isSearching()) {
            // Null pairs with the clause returned while not searching, which has no LIKE
            // conditions to bind.
            return null;
        }
        String[] values = new String[SEARCH_FIELDS.length];
        for (int i = 0; i < values.length; i++) {
            // Every column gets the same value, built from the trimmed term.
            values[i] = DatabaseQueryHelper.getBoundedLikeValue(searchTerm);
        }
        return values;
    }
}
