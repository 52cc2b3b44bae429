package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailButtonUtil;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.StyledCustomToggleButton;
import com.pelnenix.view.StyledRatingBar;

/**
 * The top of a session detail: name, time, location (opens the map), track, parent session
 * (opens it), virtual room link, capacity state, the user's rating (where the event allows it) and the button bar
 * (0 note, 1 reminder, 2 add/remove My Schedule, 3 bookmark, 4 photo).
 */
public class SessionMainSectionDataBinder extends RecyclerViewDataBinder<SessionMainSectionDataBinder.ViewHolder> {

    private static final String TAG = SessionMainSectionDataBinder.class.getSimpleName();

    // capacity states as given by Session.getCapacityStatus
    private static final int CAPACITY_FULL = 1;
    private static final int CAPACITY_RESERVED = 2;
    private static final int CAPACITY_AVAILABLE = 3;
    private static final int CAPACITY_PENDING = 4;

    /**
     * May be null; rating changes and button taps are then ignored.
     */
    private final SessionDetailMainCallback callback;
    private final SessionDetailMainSection data;

    public SessionMainSectionDataBinder(@NonNull RecyclerViewDataBindAdapter adapter, @Nullable SessionDetailMainCallback callback,
                                        @NonNull SessionDetailMainSection data) {
        super(adapter);
        this.callback = callback;
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_main_section, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        final Context context = holder.itemView.getContext();
        setText(holder.name, data.getSessionName());
        setText(holder.time, data.getTime());
        setText(holder.location, data.getLocationName());
        // Only a location that has an oid can be tapped; otherwise the listener is cleared, so a
        // recycled holder does not keep a previous session's map link.
        if (!TextUtils.isEmpty(data.getLocationOid())) {
            holder.location.setOnClickListener(v ->
                    open(context, NavigatorUrl.detailMapUrlWithMapOidAndLocationOids(null, data.getLocationOid())));
        } else {
            holder.location.setOnClickListener(null);
        }
        setText(holder.track, data.getTrackName());
        if (!TextUtils.isEmpty(data.getTrackName()) && !TextUtils.isEmpty(data.getTrackColor())) {
            try {
                // Track colors may come with or without a leading '#', e.g. "1A2B3C" becomes
                // "#1A2B3C" before parsing. A value that parseColor rejects throws
                // IllegalArgumentException, which is logged and leaves the current text color in
                // place.
                holder.track.setTextColor(Color.parseColor(data.getTrackColor().startsWith("#") ? data.getTrackColor() : "#" + data.getTrackColor()));
            } catch (IllegalArgumentException e) {
                CCLogger.warn(TAG, "bad track color " + data.getTrackColor());
            }
        }
        setText(holder.parent, data.getParentName());
        if (!TextUtils.isEmpty(data.getParentOid())) {
            holder.parent.setOnClickListener(v ->
                    open(context, NavigatorUrl.detailUrlWithTableNameAndOid("activities", data.getParentOid())));
        }
        // The link text prefers the webcast title and falls back to the raw url; with no url the
        // line is hidden whatever the title is.
        String webcastTitle = !TextUtils.isEmpty(data.getWebcastTitle()) ? data.getWebcastTitle() : data.getWebcastUrl();
        setText(holder.webcast, TextUtils.isEmpty(data.getWebcastUrl()) ? null : webcastTitle);
        // The listener is always set; open() returns early on an empty url, so a tap then does
        // nothing.
        holder.webcast.setOnClickListener(v -> open(context, data.getWebcastUrl()));

        bindCapacity(holder.capacity);

        Integer userRating = data.getUserRating();
        // A null rating hides the bar and skips the listener setup entirely.
        holder.rating.setVisibility(userRating == null ? View.GONE : View.VISIBLE);
        if (userRating != null) {
            // A rating of 0 or below counts as not yet rated and is shown as 0, e.g. -1 gives
            // hasRated false and rating 0, while 4 gives true and 4.
            holder.rating.setHasRated(userRating > 0);
            holder.rating.setRating(Math.max(userRating, 0));
            holder.rating.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
                // fromUser is false for programmatic changes such as setRating on a rebind, so
                // only user input reaches the callback; the float is cast down, e.g. 3.5 becomes
                // 3.
                if (fromUser && callback != null) {
                    callback.ratingChanged((int) rating);
                }
            });
        }

        // A new OpenedEvent is asked on every bind, so the bar's visibility is decided afresh each
        // time the row is rebound.
        if (new OpenedEvent().isMyStuffEnabled()) {
            holder.buttonBar.setVisibility(View.VISIBLE);
            // Indices 0 to 4 are what bottomButtonClicked receives; the note and photo buttons are
            // never shown checked.
            bindButton(holder.noteButton, false, DetailButtonUtil.DetailButtonType.NOTE, 0);
            bindButton(holder.reminderButton, data.hasReminder(), DetailButtonUtil.DetailButtonType.REMINDER, 1);
            AvailableAction action = data.getAvailableScheduleAction();
            // A null action or NO_AVAILABLE_ACTION hides the schedule button. Otherwise the button
            // is shown, checked when the action is REMOVE_FROM_SCHEDULE, and enabled as the model
            // says.
            if (action == null || action == AvailableAction.NO_AVAILABLE_ACTION) {
                holder.scheduleButton.setVisibility(View.GONE);
            } else {
                holder.scheduleButton.setVisibility(View.VISIBLE);
                bindButton(holder.scheduleButton, action == AvailableAction.REMOVE_FROM_SCHEDULE,
                        DetailButtonUtil.DetailButtonType.ADD_SESSION, 2);
                holder.scheduleButton.setEnabled(data.isScheduleButtonEnabled());
            }
            bindButton(holder.bookmarkButton, data.isBookmarked(), DetailButtonUtil.DetailButtonType.BOOKMARK, 3);
            bindButton(holder.photoButton, false, DetailButtonUtil.DetailButtonType.PHOTO, 4);
        } else {
            holder.buttonBar.setVisibility(View.GONE);
        }
    }

    /**
     * Maps capacity codes 1 to 4 to their labels and hides the line for any other code, e.g. 3
     * shows the add-to-reserve text while 0 or 7 hide it. textRes 0 serves as the hide marker,
     * because 0 is never a valid Android resource id.
     */
    private void bindCapacity(TextView capacity) {
        int textRes;
        switch (data.getCapacityStatus()) {
            case CAPACITY_FULL:
                textRes = R.string.session_capacity_full;
                break;
            case CAPACITY_RESERVED:
                textRes = R.string.session_capacity_spot_reserved;
                break;
            case CAPACITY_AVAILABLE:
                textRes = R.string.session_capacity_add_to_reserve;
                break;
            case CAPACITY_PENDING:
                textRes = R.string.session_capacity_reservation_pending;
                break;
            default:
                textRes = 0;
        }
        if (textRes == 0) {
            capacity.setVisibility(View.GONE);
        } else {
            capacity.setVisibility(View.VISIBLE);
            capacity.setText(textRes);
        }
    }

    /**
     * Sets the checked look, the label for the type through DetailButtonUtil, and a listener that
     * reports the fixed index; each listener captures its own index, so a tap always sends that
     * button's position.
     */
    private void bindButton(StyledCustomToggleButton button, boolean checked, DetailButtonUtil.DetailButtonType type, final int index) {
        button.setCheckedState(checked);
        DetailButtonUtil.setDetailButtonText(button, type);
        button.setOnClickListener(v -> {
            if (callback != null) {
                callback.bottomButtonClicked(index);
            }
        });
    }

    /**
     * Hides the line for null or empty text instead of leaving a blank gap; VISIBLE is set again
     * explicitly because a recycled holder may have hidden it.
     */
    private static void setText(TextView view, @Nullable String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    private static void open(Context context, @Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = url.startsWith("nx://")
                    ? new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url)
                    : new IntentBuilder().buildIntentFromUrl(context, url);
            if (intent != null) {
                context.startActivity(intent);
            }
        } catch (NullIntentException | android.content.ActivityNotFoundException e) {
            CCLogger.warn(TAG, "cannot open " + url);
        }
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * Looks up every view once at creation so binds reuse the references; an id missing from the
     * layout leaves a null field, and binding then fails on it.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView time;
        final TextView location;
        final TextView track;
        final TextView parent;
        final TextView webcast;
        final TextView capacity;
        final StyledRatingBar rating;
        final View buttonBar;
        final StyledCustomToggleButton noteButton;
        final StyledCustomToggleButton reminderButton;
        final StyledCustomToggleButton scheduleButton;
        final StyledCustomToggleButton bookmarkButton;
        final StyledCustomToggleButton photoButton;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.view_session_detail_main_name);
            time = itemView.findViewById(R.id.view_session_detail_main_time);
            location = itemView.findViewById(R.id.view_session_detail_main_location);
            track = itemView.findViewById(R.id.view_session_detail_main_track);
            parent = itemView.findViewById(R.id.view_session_detail_main_parent);
            webcast = itemView.findViewById(R.id.view_session_detail_main_webcast);
            capacity = itemView.findViewById(R.id.view_session_detail_main_capacity);
            rating = itemView.findViewById(R.id.view_session_detail_main_rating);
            buttonBar = itemView.findViewById(R.id.view_session_detail_main_buttonbar);
            noteButton = itemView.findViewById(R.id.view_session_detail_buttonbar_note);
            reminderButton = itemView.findViewById(R.id.view_session_detail_buttonbar_reminder);
            scheduleButton = itemView.findViewById(R.id.view_session_detail_buttonbar_schedule);
            bookmarkButton = itemView.findViewById(R.id.view_session_detail_buttonbar_bookmark);
            photoButton = itemView.findViewById(R.id.view_session_detail_buttonbar_photo);
        }
    }
}
