/*
 * Binds the schedule's date rows to a spinner. A row whose display_text parses as a date key is
 * shown as a formatted day; any other row is shown as its text. The raw text of a row is available
 * by position for lookups. A calendar instant can be mapped to the nearest date row, using the
 * event's preferred time zone so the day matches what the schedule shows.
 */
package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cursoradapter.widget.CursorAdapter;

import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleDateSpinnerViewModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.TimeZoneDisplay;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.Calendar;
import java.util.Locale;

/**
 * Spinner adapter over the schedule date rows (_id, display_text). A display_text is either a
 * date key (format {@link ScheduleDateSpinnerViewModel#DATE_KEY_FORMAT}), shown as e.g.
 * "Monday, March 2", or a label such as "Before event" shown as it is.
 */
public class DateSpinnerAdapter extends CursorAdapter {

    /**
     * Both formatters use the device locale, so day and month names follow the user's language.
     */
    private final DateTimeFormatter keyFormat = DateTimeFormat.forPattern(ScheduleDateSpinnerViewModel.DATE_KEY_FORMAT)
            .withLocale(Locale.getDefault());
    private final DateTimeFormatter displayFormat = DateTimeFormat.forPattern("EEEE, MMMM d")
            .withLocale(Locale.getDefault());

    public DateSpinnerAdapter(@Nullable Context context, @Nullable Cursor cursor) {
        super(context, cursor, 0);
    }

    /**
     * The cursor is owned by the view model that delivered it, so the old one is not closed here.
     */
    @Override
    public void changeCursor(Cursor cursor) {
        // swapCursor replaces the cursor without closing the old one, which changeCursor would do.
        swapCursor(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The closed spinner uses the platform's single-line item layout; the drop-down list uses
        // the dropdown variant below.
        return LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView text = view.findViewById(android.R.id.text1);
        // Both platform layouts carry text1, so the null check only guards against other layouts.
        if (text != null) {
            text.setText(displayText(displayTextAt(cursor)));
        }
    }

    /**
     * @return the raw display_text of the row (a date key or a label), or "" for a bad position
     */
    @NonNull
    public String getDateLookupValue(int position) {
        Cursor cursor = getCursor();
        // moveToPosition fails for positions outside 0..count-1, so a bad position yields ""
        // instead of an exception.
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return "";
        }
        String value = displayTextAt(cursor);
        return value == null ? "" : value;
    }

    /**
     * @return the row of the given day; before the first day the first date row, after the last
     * day the last date row, otherwise the nearest day; -1 without date rows
     */
    public int getClosestPositionToDate(@NonNull Event event, @NonNull Calendar date) {
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed()) {
            return -1;
        }
        DateTimeZone zone = DateTimeZone.forTimeZone(TimeZoneDisplay.getPreferredTimeZone(event));
        // The instant is turned into a calendar day in the preferred zone, so the Calendar's own
        // zone is ignored. For example, 02:00 UTC on March 3 with a UTC-5 zone becomes March 2.
        LocalDate day = new LocalDate(date.getTimeInMillis(), zone);
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < cursor.getCount(); i++) {
            if (!cursor.moveToPosition(i)) {
                break;
            }
            LocalDate rowDay = parseKey(displayTextAt(cursor));
            if (rowDay == null) {
                // Label rows such as "Before event" have no date and are never chosen.
                continue;
            }
            // With rows March 2, 3 and 4 and the day March 6, the distances are 4, 3 and 2, so the
            // March 4 row wins. Because the comparison is strict, a tie keeps the earlier row.
            int distance = Math.abs(org.joda.time.Days.daysBetween(rowDay, day).getDays());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    @Nullable
    private static String displayTextAt(Cursor cursor) {
        int index = cursor.getColumnIndex("display_text");
        // A cursor without the display_text column reads as null for every row.
        return index >= 0 ? cursor.getString(index) : null;
    }

    @Nullable
    private LocalDate parseKey(@Nullable String value) {
        if (value == null) {
            return null;
        }
        try {
            // Joda throws IllegalArgumentException when text does not match the key pattern; that
            // is how labels are told apart from dates here.
            return keyFormat.parseLocalDate(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private String displayText(@Nullable String value) {
        LocalDate day = parseKey(value);
        // A null value shows as an empty string.
        return day != null ? displayFormat.print(day) : (value == null ? "" : value);
    }
}
