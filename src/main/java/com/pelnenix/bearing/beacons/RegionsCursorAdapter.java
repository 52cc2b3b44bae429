/*
 * Renders each beacon region row as one multi-line text item listing its name, oid, beacon
 * identifier, schedule, proximity, notify rule and URL.
 */
package com.pelnenix.bearing.beacons;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

@SuppressWarnings("WeakerAccess")
class RegionsCursorAdapter extends CursorAdapter {

    RegionsCursorAdapter(final BeaconRegionsActivity activity,
                         final Context context,
                         final Cursor cursor,
                         final int flags) {

        super(context, cursor, flags);
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // simple_list_item_1 holds a single TextView with id text1, which bindView fills; line
        // breaks in the text give the multi-line layout.
        return inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // find the columns we need

        String oid = cursor.getString(cursor.getColumnIndex("oid"));
        String start = cursor.getString(cursor.getColumnIndex("start_at"));
        String end = cursor.getString(cursor.getColumnIndex("end_at"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String proximity = cursor.getString(cursor.getColumnIndex("proximity"));
        String notifyWhen = cursor.getString(cursor.getColumnIndex("notify_when"));
        String uuid = cursor.getString(cursor.getColumnIndex("beacon_id_uuid"));
        // Major and minor are read as ints and joined to the UUID with colons.
        Integer major =  cursor.getInt(cursor.getColumnIndex("beacon_id_major"));
        Integer minor = cursor.getInt(cursor.getColumnIndex("beacon_id_minor"));
        String url = cursor.getString(cursor.getColumnIndex("url"));

        TextView t = view.findViewById(android.R.id.text1);
        // String columns that are null print as the word null. Example: name Hall, uuid U, major 1
        // and minor 2 give a first line Hall and a line Beacon ID: U:1:2, with each later line
        // indented four spaces.
        t.setText(name +
                "\n    Region: " + oid +
                "\n    Beacon ID: " + uuid + ":" + major + ":" + minor +
                "\n    Start: " + start +
                "\n    End: " + end +
                "\n    Proximity: " + proximity +
                "\n    Notify: " + notifyWhen +
                "\n    URL: " + url);
    }
}
