/*
 * Models one game_info row. parse turns a server JSON object into ContentValues for storage, and
 * load reads four end-time columns back through the game provider into a GameInfo. The values sit
 * in a ValueStore, and the methods that interpret them parse ends_at as a UTC instant to decide
 * whether the game has ended, and render end_date plus end_time in the game's own time zone for
 * display.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.content.ValueStore;
import com.pelnenix.util.date.DateFormatterConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class GameInfo {

    public static final String TABLE_NAME = "game_info";

    public static final String COLUMN_EVENT_OID = "event_oid";
    public static final String COLUMN_ENABLED = "enabled";
    public static final String COLUMN_ENDS_AT = "ends_at";
    public static final String COLUMN_END_DATE = "end_date";
    public static final String COLUMN_END_TIME = "end_time";
    public static final String COLUMN_TIME_ZONE = "time_zone";

    private ValueStore values = new ValueStore();

    public GameInfo(ContentValues values) {
        this.values.setValues(values);
    }

    public String getEndsAt() {
        return values.getAsString(COLUMN_ENDS_AT);
    }

    public String getEndDate() {
        return values.getAsString(COLUMN_END_DATE);
    }

    public String getEndTime() {
        return values.getAsString(COLUMN_END_TIME);
    }

    public String getTimeZone() {
        return values.getAsString(COLUMN_TIME_ZONE);
    }

    /**
     * ends_at must match a UTC ISO pattern with milliseconds and a literal Z. A value that does
     * not parse counts as not ended.
     */
    public boolean hasEnded() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        formatter.setTimeZone(DateFormatterConstants.UTC_TZ);

        try {
            Date endDate = formatter.parse(getEndsAt());

            Calendar cal = Calendar.getInstance(DateFormatterConstants.UTC_TZ);
            cal.setTime(endDate);
            // Calendar.after compares epoch milliseconds, so the default zone of this calendar
            // does not change the result.
            Calendar currentDate = Calendar.getInstance();

            boolean hasEnded = currentDate.after(cal);
            return hasEnded;
        } catch (ParseException e) {
            return false;
        }
    }

    public String getFormattedEndDate(){
        // Formats the end date and time in the game's time zone
        TimeZone tz = TimeZone.getTimeZone(getTimeZone());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(tz);

        // Output shows a short weekday, month, day and 12-hour time with AM/PM, in the game's
        // zone.
        SimpleDateFormat oSdf = new SimpleDateFormat("EEE, MMM d, h:mm a");
        oSdf.setTimeZone(tz);
        // end_date and end_time are joined with a space to fit "yyyy-MM-dd HH:mm:ss". If parsing
        // fails, this raw joined string is returned unchanged.
        String output = getEndDate() + " " + getEndTime();
        try {
            Date date = sdf.parse(output);
            output = oSdf.format(date);
        } catch (ParseException e) {}
        return output;
    }

    /**
     * getString and getBoolean throw JSONException when a key is missing. enabled is stored as 1
     * or 0, which ValueStore.getAsBoolean reads back as a boolean.
     */
    public static ContentValues parse(JSONObject game) throws JSONException {
        ContentValues values = new ContentValues();

        values.put(COLUMN_EVENT_OID, game.getString("event_oid"));
        values.put(COLUMN_ENABLED, game.getBoolean("enabled") ? 1 : 0);
        values.put(COLUMN_ENDS_AT, game.getString("ends_at"));
        values.put(COLUMN_END_DATE, game.getString("end_date"));
        values.put(COLUMN_END_TIME, game.getString("end_time"));
        values.put(COLUMN_TIME_ZONE, game.getString("time_zone"));

        return values;
    }

    /**
     * Returns null when the cursor is null or has no row for eventOid, and uses only the first
     * matching row. The finally block closes the cursor on both paths.
     */
    public static GameInfo load(@NonNull ContentResolver contentResolver, String eventOid) {
        Cursor game = contentResolver.query(
                GameContentProvider.getUri(TABLE_NAME),
                new String[]{COLUMN_ENDS_AT, COLUMN_END_DATE, COLUMN_END_TIME, COLUMN_TIME_ZONE},
                COLUMN_EVENT_OID + " = ?",
                new String[]{eventOid},
                null
        );

        try {
            if (game != null && game.moveToFirst()) {
                // Only the four projected columns are copied, so event_oid and enabled are absent
                // from the loaded values.
                ContentValues values = new ContentValues(4);
                String[] keys = new String[]{
                        COLUMN_ENDS_AT,
                        COLUMN_END_DATE,
                        COLUMN_END_TIME,
                        COLUMN_TIME_ZONE,
                };

                for (String string : keys) {
                    // Each column is copied as a string under its own name, which works because
                    // the projection and the keys use the same column names.
                    DatabaseUtils.cursorStringToContentValues(game, string, values);
                }
                return new GameInfo(values);
            }
        } finally {
            if (game != null) {
                game.close();
            }
        }
        return null;
    }
}
