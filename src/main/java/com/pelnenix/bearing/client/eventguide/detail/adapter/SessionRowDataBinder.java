/*
 * Binds one row per sub-session, showing its name, an optional presenter list and a start-to-end
 * time, with a divider between rows. Times are formatted in the preferred time zone of the
 * currently selected event, which is looked up on every bind. The row's tag holds the session oid.
 * One shared click listener turns that oid into an activities detail URL and launches it.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.bearing.client.model.TimeZoneDisplay;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.date.DateUtility;

import java.util.List;
import java.util.TimeZone;

public class SessionRowDataBinder extends RecyclerViewDataBinder<SessionRowDataBinder.ViewHolder> {
    @NonNull
    private List<SessionRow> list;

    public SessionRowDataBinder(RecyclerViewDataBindAdapter adapter, @NonNull List<SessionRow> list) {
        super(adapter);
        this.list = list;
    }

    static class ViewHolder extends RecyclerView.ViewHolder{
        TextView title, name, time;
        View divider;
        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.view_session_detail_subsession_row_title);
            name = itemView.findViewById(R.id.view_session_detail_subsession_row_name);
            time = itemView.findViewById(R.id.view_session_detail_subsession_row_time);
            divider = itemView.findViewById(R.id.view_session_detail_subsessions_divider);
        }
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View newView = (LayoutInflater.from(parent.getContext())).inflate(R.layout.view_session_detail_row_sessions, parent, false);
        return  new ViewHolder(newView);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        SessionRow row = list.get(position);
        // The click listener reads this oid tag to build the detail URL.
        holder.itemView.setTag(row.getOid());

        // Hide the divider after the last row.
        holder.divider.setVisibility(list.size() - 1 == position ? View.GONE : View.VISIBLE);

        // Set title
        holder.title.setText(row.getName());

        // Set presenter
        if(!TextUtils.isEmpty(row.getPresenterList())) {
            // The presenter line is shown only when the list string is non-empty and is hidden
            // otherwise, so recycled rows do not keep stale text.
            holder.name.setText(row.getPresenterList());
            holder.name.setVisibility(View.VISIBLE);
        } else {
            holder.name.setVisibility(View.GONE);
        }

        // Set time with correct time zone
        TimeZone preferredTimeZone = TimeZoneDisplay.getPreferredTimeZone(Event.getSelectedEvent());
        // Start and end are combined into one display string in the chosen zone.
        String dateString = DateUtility.formatDisplayableStartAndEndDate(row.getStartDatetime(), row.getEndDatetime(), preferredTimeZone, true);
        holder.time.setText(dateString);

        // All rows share one listener.
        holder.itemView.setOnClickListener(getOnClickListener());
    }

    private View.OnClickListener clickListener;
    private View.OnClickListener getOnClickListener(){
        // Created on the first bind and reused for all rows.
        if (clickListener == null){
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is the session oid String set in bindViewHolder.
                    String nxUrl = NavigatorUrl.detailUrlWithTableNameAndOid("activities", (String)view.getTag());
                    IntentBuilder builder = new IntentBuilder();
                    view.getContext().startActivity(builder.buildBaseActivityIntentFromNxUrl(view.getContext(), nxUrl));
                }
            };
        }
        return clickListener;
    }

    @Override
    public int getItemCount() {
        // One row per sub-session.
        return list.size();
    }
}
