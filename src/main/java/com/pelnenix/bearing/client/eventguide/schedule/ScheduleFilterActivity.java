/*
 * Edits a schedule filter query string held in a ScheduleFilter and returns it to the caller.
 * onCreate takes the string from saved state, the intent or a default Uri, builds the list and
 * starts loadRows. loadRows queries each category's choices on a background thread and hands the
 * finished rows to the main thread. The adapter draws headers and checkable rows and reads check
 * states from the filter, while a tap toggles the filter and redraws. Only Apply returns the new
 * string; saved state keeps the edits across recreation.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user narrow the schedule to bookmarked sessions and to chosen tracks, tags and
 * speakers. Started for result with the current "filterQueryString"; "Apply" returns RESULT_OK
 * with the new "filterQueryString", the cancel button returns without a change.
 */
public class ScheduleFilterActivity extends BaseToolbarActivity {

    private static final String TAG = ScheduleFilterActivity.class.getSimpleName();
    /**
     * Used both as the category of the bookmarked row and as the filter key it sets.
     */
    private static final String BOOKMARKED = "bookmarked";
    /**
     * The order of this array is the order of the sections; each entry must be a key of
     * ScheduleFilter.QUERY_MAP.
     */
    private static final String[] CATEGORIES = {"track_oid", "tag_oid", "speaker_oid"};

    private ScheduleFilter scheduleFilter;
    private final List<Row> rows = new ArrayList<>();
    private FilterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state comes first, so edits made before recreation are kept; the intent's string
        // is used only on the first creation.
        String query = savedInstanceState != null ? savedInstanceState.getString("filterQueryString")
                : getIntent().getStringExtra("filterQueryString");
        scheduleFilter = new ScheduleFilter(TextUtils.isEmpty(query) ? defaultFilterUrl() : query);
        setTitle(R.string.schedule_schedule_filter_button);
        showCancelButton();

        ListView listView = new ListView(this);
        // A view needs an id for the framework to save its state, such as the scroll position.
        listView.setId(android.R.id.list);
        adapter = new FilterAdapter();
        listView.setAdapter(adapter);
        // Headers are disabled in the adapter and toggle ignores them, so only choice rows change
        // the filter.
        listView.setOnItemClickListener((parent, view, position, id) -> toggle(rows.get(position)));
        ViewGroup container = findViewById(R.id.container);
        if (container != null) {
            container.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // Without the toolbar layout's container, the list replaces the whole content view.
            setContentView(listView);
        }
        loadRows();
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_simple_toolbar;
    }

    private String defaultFilterUrl() {
        return "nx://" + getString(R.string.cc_data_host_schedule_activities);
    }

    /**
     * Reads the choices of every category (QUERY_MAP) off the main thread.
     */
    private void loadRows() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final List<Row> loaded = new ArrayList<>();
            // The bookmarked section needs no query and always comes first.
            loaded.add(Row.header(ScheduleFilter.getCategoryName(this, BOOKMARKED)));
            loaded.add(Row.item(BOOKMARKED, "true", getString(R.string.schedule_filter_bookmarked)));
            for (String category : CATEGORIES) {
                List<Row> items = new ArrayList<>();
                try {
                    // Each category is queried on its own; if one fails, the error is logged and
                    // only that section is left out.
                    List<ContentValues> results = StorageManager.getInstance().getDatabaseQueryHelper()
                            .resultsForQuery(ScheduleFilter.QUERY_MAP.get(category));
                    for (ContentValues values : results) {
                        String oid = values.getAsString("oid");
                        String name = values.getAsString("name");
                        if (TextUtils.isEmpty(name)) {
                            // Rows without a name, such as people, join the first name, last name
                            // and suffix that are not empty, e.g. "Ada", null, "Jr." gives "Ada
                            // Jr.".
                            name = TextUtils.join(" ", nonEmpty(values.getAsString("firstName"), values.getAsString("lastName"), values.getAsString("suffix")));
                        }
                        // Choices without an oid are dropped, because the filter selects by oid.
                        if (!TextUtils.isEmpty(oid)) {
                            items.add(Row.item(category, oid, name));
                        }
                    }
                } catch (Exception e) {
                    CCLogger.error(TAG, "loadRows", "could not load filter choices for " + category, e);
                }
                // A category with no choices gets no header at all.
                if (!items.isEmpty()) {
                    loaded.add(Row.header(ScheduleFilter.getCategoryName(this, category)));
                    loaded.addAll(items);
                }
            }
            // The rows are swapped on the main thread, where the adapter reads them; changing them
            // from the loader thread would race with drawing.
            mainHandler.post(() -> {
                rows.clear();
                rows.addAll(loaded);
                adapter.notifyDataSetChanged();
            });
        }, "ScheduleFilterRows").start();
    }

    private static List<String> nonEmpty(String... parts) {
        List<String> list = new ArrayList<>();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                list.add(part);
            }
        }
        return list;
    }

    private boolean isChecked(Row row) {
        if (BOOKMARKED.equals(row.category)) {
            // The bookmarked row is checked whenever the filter has the key at all, whatever the
            // value.
            return scheduleFilter.hasFilter(BOOKMARKED);
        }
        return scheduleFilter.hasOidInFilter(row.category, row.oid);
    }

    private void toggle(Row row) {
        if (row.isHeader) {
            return;
        }
        // The flip is based on the filter's state, not on the view's checkmark, so the view can
        // never get out of step with the filter.
        boolean checked = isChecked(row);
        if (BOOKMARKED.equals(row.category)) {
            if (checked) {
                scheduleFilter.removeBookmarkedFilter();
            } else {
                scheduleFilter.addBookmarkedFilter();
            }
        } else if (checked) {
            scheduleFilter.removeFilter(row.category, row.oid);
        } else {
            scheduleFilter.addFilter(row.category, row.oid);
        }
        // Redraws every row, because the checkmarks are read from the filter while binding.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.action_filter, Menu.NONE, R.string.schedule_filter_apply)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, R.id.action_clear_filter, Menu.NONE, R.string.schedule_filter_clear)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            // Returns the current string even when nothing was changed.
            setResult(Activity.RESULT_OK, new Intent().putExtra("filterQueryString", scheduleFilter.getFilterQueryString()));
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_clear_filter) {
            // Clearing only resets the choices; the user must still tap Apply to return them.
            scheduleFilter.clearAllFilter();
            adapter.notifyDataSetChanged();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // The home (cancel) button throws away every change.
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the filter string is saved; the rows are loaded again after recreation.
        outState.putString("filterQueryString", scheduleFilter.getFilterQueryString());
    }

    /** A category header or one choice. */
    static final class Row {
        final boolean isHeader;
        final String category;
        final String oid;
        final String title;

        private Row(boolean isHeader, String category, String oid, String title) {
            this.isHeader = isHeader;
            this.category = category;
            this.oid = oid;
            this.title = title;
        }

        static Row header(String title) {
            return new Row(true, null, null, title);
        }

        static Row item(String category, String oid, String title) {
            return new Row(false, category, oid, title);
        }
    }

    private class FilterAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Headers and choices are kept in separate recycling pools, so a recycled view handed
            // to a choice row is always a CheckedTextView, and the cast below holds.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).isHeader ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabled headers cannot be clicked and draw no selection highlight.
            return !rows.get(position).isHeader;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = rows.get(position);
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (row.isHeader) {
                View view = convertView != null ? convertView : inflater.inflate(R.layout.list_event_guide_header, parent, false);
                TextView title = view.findViewById(R.id.list_header_title);
                if (title != null) {
                    title.setText(row.title);
                }
                return view;
            }
            CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                    : inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
            view.setText(row.title);
            // Reads the check state from the filter on every bind, so recycled views never keep an
            // old checkmark.
            view.setChecked(isChecked(row));
            return view;
        }
    }
}
