/*
 * Writes one sort_index value per attendee row with a single UPDATE built from the sort order's
 * column names. The task runs either as an AsyncTask or through updateSortIndex on a thread the
 * caller provides. Either way the statement is built first, and a database error is only logged,
 * leaving the previous index in place.
 */
package com.pelnenix.bearing.client.eventguide.attendees;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

/**
 * Rebuilds the attendees' sort_index for a sort order: the attendee's primary, secondary and
 * tertiary sort columns joined, lower-cased and trimmed, so the attendee list can order and
 * section by one column. Runs in the background; subclasses react in onPostExecute.
 */
public class SortIndexUpdateTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = SortIndexUpdateTask.class.getSimpleName();

    @Nullable
    private final Attendee.AttendeeSortOrder sortOrder;

    public SortIndexUpdateTask(@Nullable Attendee.AttendeeSortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        updateSortIndex();
        return null;
    }

    /**
     * Rebuilds the sort index on the calling thread (a worker thread).
     */
    public void updateSortIndex() {
        String sql = buildUpdateStatement(sortOrder);
        try {
            StorageManager.getInstance().getDatabaseQueryHelper().execSQL(sql);
        } catch (Exception e) {
            CCLogger.error(TAG, "updateSortIndex", "could not update the attendee sort index", e);
        }
    }

    /**
     * @return e.g. UPDATE attendees SET sort_index = trim(lower(coalesce(last_name,'') || ' ' ||
     * coalesce(first_name,''))); an empty sort index without a sort order
     */
    static String buildUpdateStatement(@Nullable Attendee.AttendeeSortOrder order) {
        StringBuilder expression = new StringBuilder();
        if (order != null) {
            for (String column : new String[]{order.getPrimarySort(), order.getSecondarySort(), order.getTertiarySort()}) {
                // Empty names, and names with anything other than letters and underscores, are
                // skipped, so only plain column names reach the SQL text.
                if (TextUtils.isEmpty(column) || !column.matches("[A-Za-z_]+")) {
                    continue;
                }
                if (expression.length() > 0) {
                    expression.append(" || ' ' || ");
                }
                // coalesce keeps one NULL column from making the whole concatenation NULL:
                // last_name NULL and first_name 'Bo' give '' || ' ' || 'Bo', stored as 'bo' after
                // lower and trim.
                expression.append("coalesce(").append(column).append(", '')");
            }
        }
        if (expression.length() == 0) {
            // With no usable column, every attendee gets the same empty index.
            return "UPDATE attendees SET sort_index = ''";
        }
        return "UPDATE attendees SET sort_index = trim(lower(" + expression + "))";
    }
}
