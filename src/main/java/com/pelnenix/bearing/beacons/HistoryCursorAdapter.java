/*
 * Shows each beacon history row as a single-line text item: the region, followed by an entered,
 * exited or notified time for each of those columns that is not null.
 */
package com.pelnenix.bearing.beacons;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;

@SuppressWarnings("WeakerAccess")
class HistoryCursorAdapter extends CursorAdapter {

    HistoryCursorAdapter(final BeaconHistoryActivity activity,
                         final Context context,
                         final Cursor cursor,
                         final int flags) {

        super(context, cursor, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because the list attaches the returned row itself.
        return inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        StringBuilder text = new StringBuilder();

        // The region is always shown; a null region prints as the word null through string
        // concatenation.
        text.append("Region " + cursor.getString(cursor.getColumnIndex("region")));
        if (!cursor.isNull(cursor.getColumnIndex("entered"))) {
            // The long is formatted as epoch milliseconds in the default locale and time zone.
            // Example: a row with region R1, entered set and the other two columns null shows only
            // Region R1 entered followed by one date.
            text.append(" entered " +
                    DateFormat
                            .getDateTimeInstance()
                            .format(cursor.getLong(cursor.getColumnIndex("entered"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("exited"))) {
            text.append(" exited " +
                    DateFormat
                            .getDateTimeInstance()
                            .format(cursor.getLong(cursor.getColumnIndex("exited"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("notified"))) {
            text.append(" notified " +
                    DateFormat
                            .getDateTimeInstance()
                            .format(cursor.getLong(cursor.getColumnIndex("notified"))));
        }

        // display the text
        TextView t = view.findViewById(android.R.id.text1);
        t.setText(text.toString());
    }
}
