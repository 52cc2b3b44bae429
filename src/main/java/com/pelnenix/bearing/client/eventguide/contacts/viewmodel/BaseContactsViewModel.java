/*
 * Builds a SQL selection string and its bound arguments for a contacts loader. Subclasses supply
 * the base filter, and a non-empty search term adds a parenthesised OR of LIKE tests over the
 * search columns. Callers set the query, then call initializeSelectionParams, then read
 * getLoaderSelection and getLoaderSelectionArgs, which return the fields that step filled.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseContactsViewModel {
    /**
     * Filled once when the class loads, so the feature check fixes the column list at eight or
     * nine entries for the life of the process.
     */
    private static final List<String> SEARCH_FIELDS = new ArrayList<String>();
    static {
        SEARCH_FIELDS.add("first_name");
        SEARCH_FIELDS.add("last_name");
        SEARCH_FIELDS.add("display_name");
        SEARCH_FIELDS.add("suffix");
        SEARCH_FIELDS.add("job_title");
        SEARCH_FIELDS.add("organization_name");
        SEARCH_FIELDS.add("city");
        SEARCH_FIELDS.add("state");
        if (ApplicationSettings.isFeatureEnabled("custom_attendee_fields")) {
            SEARCH_FIELDS.add("custom_fields_search_data");
        }
    }

    private String searchTerm;
    private String[] selectionArgs;
    private String selection;

    public void setQuery(String query) {
        searchTerm = query;
    }

    public boolean isSearching() {
        return !TextUtils.isEmpty(searchTerm);
    }

    public abstract String getBaseSelection();

    public String getSortOrder() {
        return "(COALESCE(UPPER(first_name),'') || COALESCE(UPPER(last_name),'') || COALESCE(UPPER(suffix),'')) ASC";
    }

    public void initializeSelectionParams() {
        // Reset first so that a run without a search leaves selectionArgs null rather than keeping
        // the args from an earlier search.
        selection = null;
        selectionArgs = null;

        StringBuilder whereClause = new StringBuilder();

        whereClause.append(getBaseSelection());

        if (isSearching()) {
            // The parentheses keep the OR chain from binding with any OR inside the base
            // selection.
            whereClause.append(" AND (");
            whereClause.append(getContactSearchWhereClause());
            whereClause.append(")");
        }

        selection = whereClause.toString();

    }

    /**
     * creates the where clause for a search using the term in this.searchTerm
     * and fills selectionArgs with the matching bound values
     *
     * @return WHERE...
     */
    private String getContactSearchWhereClause() {
        StringBuilder where = new StringBuilder();
        // Holds one argument per column, in column order, each the same bound LIKE value; with
        // eight columns and the term "ann" this yields eight OR-joined tests and eight args.
        selectionArgs = new String[SEARCH_FIELDS.size()];

        for (int i = 0; i < SEARCH_FIELDS.size(); i++) {
            if (where.length() > 0) {
                where.append(" OR ");
            }
            where.append(SEARCH_FIELDS.get(i));
            where.append(DatabaseQueryHelper.getBoundedLikeStatement());
            selectionArgs[i] = DatabaseQueryHelper.getBoundedLikeValue(searchTerm);
        }
        return where.toString();
    }

    public String getLoaderSelection() {
        return selection;
    }

    public String[] getLoaderSelectionArgs() {
        return selectionArgs;
    }

}
