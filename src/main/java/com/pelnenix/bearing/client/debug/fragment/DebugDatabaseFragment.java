/*
 * Keeps the last query and its output as text in fields. Each run rebuilds the screen through
 * refresh, so fill only redraws what runQuery stored. Two buttons run the field's text against the
 * event or the app database through StorageManager's query helper. Results are shown as
 * pipe-separated lines, at most MAX_ROWS of them, followed by the count of all rows.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.database.Cursor;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

/**
 * Query database (nx://debugDatabase): runs a typed SQL query on the event (or app) database and
 * shows the rows it returns.
 */
public class DebugDatabaseFragment extends BaseDebugFragment {
    private static final int MAX_ROWS = 200;

    /**
     * The starting query lists the database's tables.
     */
    private String lastQuery = "SELECT name FROM sqlite_master WHERE type = 'table'";
    private String lastResult = "";

    @Override
    protected void fill(@NonNull LinearLayout column) {
        EditText queryField = new EditText(column.getContext());
        queryField.setHint(R.string.debug_database_query_hint);
        // The multi-line flag lets a long query span several lines.
        queryField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        queryField.setText(lastQuery);
        column.addView(queryField);
        // The query text is read when the button is clicked, not when the screen was built.
        addButton(column, getString(R.string.debug_database_run), v -> runQuery(queryField.getText().toString(), DBContext.DBContextType.EVENT));
        addButton(column, getString(R.string.debug_database_app_db), v -> runQuery(queryField.getText().toString(), DBContext.DBContextType.APP));
        TextView result = addText(column, lastResult);
        result.setTypeface(android.graphics.Typeface.MONOSPACE);
    }

    private void runQuery(String sql, DBContext.DBContextType type) {
        // Stored before running, so a failing query stays in the field after the refresh.
        lastQuery = sql;
        StringBuilder result = new StringBuilder();
        // try-with-resources closes the cursor even when reading it throws.
        try (Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(sql, type)) {
            if (cursor == null) {
                result.append("(no result)");
            } else {
                result.append(TextUtilsJoin(cursor.getColumnNames())).append('\n');
                int rows = 0;
                // Example: a 500-row result shows 200 lines and then "(500 rows)", because
                // getCount counts every row, not only the shown ones.
                while (cursor.moveToNext() && rows < MAX_ROWS) {
                    String[] values = new String[cursor.getColumnCount()];
                    for (int i = 0; i < values.length; i++) {
                        // Blob cells are shown as a marker instead of being read as a string.
                        values[i] = cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? "<blob>" : cursor.getString(i);
                    }
                    result.append(TextUtilsJoin(values)).append('\n');
                    rows++;
                }
                result.append('(').append(cursor.getCount()).append(" rows)");
            }
        } catch (RuntimeException e) {
            // SQL errors arrive as runtime exceptions, and their message becomes the result text.
            result.append(e.getMessage());
        }
        lastResult = result.toString();
        // Redraws so that the new result and the query appear.
        refresh();
    }

    private static String TextUtilsJoin(String[] values) {
        return android.text.TextUtils.join(" | ", values);
    }
}
