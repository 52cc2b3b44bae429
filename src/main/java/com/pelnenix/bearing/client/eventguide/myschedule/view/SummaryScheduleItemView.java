/*
 * Renders one hour of a schedule as four quarter-hour rows, each holding cards for schedule items,
 * plus a marker showing the current time. setupView clears the rows, builds a card per item with
 * setupScheduleItemCardData, and, for rows with more than one item, adds a toggle button and lays
 * the cards out either stacked or in a column. Which layout a row gets depends on
 * HourlyScheduleItemModel.expandedScheduleItems, a shared set that the layout methods also update.
 * Clicks route through onClick: the toggle button switches layouts and a card opens its detail
 * screen. invalidate and update re-apply each card's response label and refresh the time marker,
 * which also depends on the zone given to setTimeZone.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledLinearLayout;
import com.pelnenix.view.StyledRelativeLayout;
import com.pelnenix.view.StyledTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

/**
 * The view is itself the click listener for both the cards and the per-row toggle buttons, and
 * tells them apart in onClick.
 */
public class SummaryScheduleItemView extends StyledLinearLayout implements View.OnClickListener {

    /**
     * Builds the redirect URLs used when a card is tapped.
     */
    private final MyScheduleHandler handler = new MyScheduleHandler();
    /**
     * Non-null only when the shown hour is today; holds that hour with the current minute and
     * second copied in. While it is null, updateTimeIndicator does nothing.
     */
    private Calendar calendar;
    /**
     * Null until setTimeZone is called; setupCurrentTimeIndicator and updateTimeIndicator both
     * read it through getTimeZone.
     */
    private TimeZone timeZone;
    /**
     * Cache from a dp count to its pixel value, filled lazily by dpToPixels.
     */
    private final SparseIntArray dpToPixels;
    /**
     * Layout inflated into this view by the constructor; it must contain the four interval rows
     * looked up by id throughout the class.
     */
    public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_schedule_item;

    /**
     * Because inflate is given this view as root, it attaches the layout and returns that root, so
     * this field refers to this same view.
     */
    public StyledLinearLayout scheduleHourlyView;

    /**
     * Stored on a toggle button as the action its next click performs: EXPANDED means the next
     * click spreads the cards into a column, STACKED means it stacks them again.
     */
    private enum ToggleButtonStates {
        EXPANDED,
        STACKED,
        GONE
    }

    public SummaryScheduleItemView(@NonNull Context context) {
        super(context, null);
        // Inflating with this view as root attaches the rows immediately, so later findViewById
        // calls can reach them.
        this.scheduleHourlyView = (StyledLinearLayout) LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
        this.dpToPixels = new SparseIntArray();
    }

    /**
     * Builds the hour from a date and an hour string that are joined as "yyyy-MM-dd h a" for the
     * time marker, plus items grouped by quarter-hour. Each call resets all four rows first, so
     * calling it again rebuilds the view instead of adding duplicate cards.
     */
    public void setupView(String startDate, String startTime, Map<ScheduleItem.TimeInterval, List<ScheduleItem>> timeIntervalList) {
        // Keys every interval to its freshly reset row, whether or not the map passed in has items
        // for it.
        Map<ScheduleItem.TimeInterval, StyledLinearLayout> subViewMap = new HashMap<>();

        // Each call clears the row's card list, resets its minute markers and hides its time
        // marker.
        subViewMap.put(ScheduleItem.TimeInterval.INTERVAL_00, initialize15MinuteIntervalView(ScheduleItem.TimeInterval.INTERVAL_00));
        subViewMap.put(ScheduleItem.TimeInterval.INTERVAL_15, initialize15MinuteIntervalView(ScheduleItem.TimeInterval.INTERVAL_15));
        subViewMap.put(ScheduleItem.TimeInterval.INTERVAL_30, initialize15MinuteIntervalView(ScheduleItem.TimeInterval.INTERVAL_30));
        subViewMap.put(ScheduleItem.TimeInterval.INTERVAL_45, initialize15MinuteIntervalView(ScheduleItem.TimeInterval.INTERVAL_45));

        // Recomputes the calendar before the cards are built; updateTimeIndicator at the end uses
        // it.
        setupCurrentTimeIndicator(startDate, startTime);

        if (timeIntervalList != null && !timeIntervalList.isEmpty()) {
            // The shared expanded-items set is read here and changed by the layout methods below,
            // so the whole build runs under the model's lock.
            synchronized (HourlyScheduleItemModel.lock) {
                for (ScheduleItem.TimeInterval timeInterval : timeIntervalList.keySet()) {
                    // Set once any item in this interval is expanded; reset for each interval.
                    boolean isExpanded = false;
                    // Intervals with no items in the map keep their reset row with an empty card
                    // list.
                    StyledLinearLayout subView = subViewMap.get(timeInterval);
                    List<ScheduleItem> scheduleItems = timeIntervalList.get(timeInterval);

                    if (subView != null && scheduleItems != null && scheduleItems.size() > 0) {
                        // The top-of-hour row is shown when INTERVAL_00 holds items and hidden
                        // otherwise, whatever the map's iteration order.
                        if (timeInterval == ScheduleItem.TimeInterval.INTERVAL_00) {
                            Objects.requireNonNull(subViewMap.get(ScheduleItem.TimeInterval.INTERVAL_00)).setVisibility(VISIBLE);
                        } else if (timeIntervalList.get(ScheduleItem.TimeInterval.INTERVAL_00) == null
                                || timeIntervalList.get(ScheduleItem.TimeInterval.INTERVAL_00).isEmpty()) {
                            Objects.requireNonNull(subViewMap.get(ScheduleItem.TimeInterval.INTERVAL_00)).setVisibility(GONE);
                        }

                        // count becomes each card's plain tag (0, 1, 2, …), which the layout
                        // methods use with findViewWithTag. index gives cards distinct view ids;
                        // three items get ids 100001, 100002 and 100003 with tags 0, 1 and 2.
                        int count = 0;
                        int index = 100001;

                        StyledRelativeLayout parent = subView.findViewById(R.id.cc_my_schedule_item_card_list);
                        for (ScheduleItem scheduleItem : scheduleItems) {
                            // The card is built detached; it is given its id and tag before being
                            // added to the row.
                            RelativeLayout child = setupScheduleItemCardData(scheduleItem, parent);

                            // One previously expanded item is enough to open the whole row as a
                            // column.
                            if (HourlyScheduleItemModel.expandedScheduleItems.contains(scheduleItem)) {
                                isExpanded = true;
                            }

                            // The plain tag set here is separate from the keyed tag that holds the
                            // ScheduleItem.
                            child.setId(index++);
                            child.setTag(count++);
                            parent.addView(child);
                            child.setOnClickListener(this);
                        }

                        // A single card gets no toggle button and keeps its default layout params.
                        if (scheduleItems.size() > 1) {
                            // Added after the cards, the button is the row's last child;
                            // setupCardLayoutExpanded counts children minus one on that basis.
                            View imageButton = getImageButton(timeInterval);
                            parent.addView(imageButton);
                            if (isExpanded) {
                                // Not animated, because the cards have not been measured yet.
                                setupCardLayoutExpanded(timeInterval, parent, false);
                            } else {
                                setupCardLayoutContracted(timeInterval, parent);
                            }
                        }
                    }
                }
            }

        } else {
            // With no items at all only the top-of-hour row is hidden; the other three rows stay
            // visible and empty.
            Objects.requireNonNull(subViewMap.get(ScheduleItem.TimeInterval.INTERVAL_00)).setVisibility(GONE);
        }
        updateTimeIndicator();
    }

    /*
        This method is used to get the hour time interval layout
     */
    private StyledLinearLayout getIntervalLayout(final ScheduleItem.TimeInterval timeInterval) {

        int layoutId;

        switch (timeInterval) {
            case INTERVAL_15:
                layoutId = R.id.cc_my_schedule_interval_15;
                break;
            case INTERVAL_30:
                layoutId = R.id.cc_my_schedule_interval_30;
                break;
            case INTERVAL_45:
                layoutId = R.id.cc_my_schedule_interval_45;
                break;
            case INTERVAL_00:
            default:
                layoutId = R.id.cc_my_schedule_interval_00;
                break;
        }

        return this.scheduleHourlyView.findViewById(layoutId);
    }

    @SuppressWarnings("ConstantConditions")
    private void setupCurrentTimeIndicator(String startDate, String startTime) {

        // Only today's hour gets a calendar; for other days it is cleared, and
        // updateTimeIndicator checks it for null.
        this.calendar = null;
        if (DateUtility.isToday(startDate, getTimeZone())) {

            this.calendar = Calendar.getInstance(getTimeZone());
            int minute = this.calendar.get(Calendar.MINUTE);
            int second = this.calendar.get(Calendar.SECOND);
            this.calendar.setTime(DateUtility.stringToDate("yyyy-MM-dd h a", String.format("%s %s", startDate, startTime), getTimeZone()));
            this.calendar.set(Calendar.MINUTE, minute);
            this.calendar.set(Calendar.SECOND, second);
        }
    }

    /**
     * Shows the marker only when all four checks pass: a calendar exists, it is not in the distant
     * past, it is in the current hour, and a time zone is set. Otherwise the markers keep their
     * current visibility.
     */
    public void updateTimeIndicator() {
        if (this.calendar != null && !DateUtility.isDistantPast(this.calendar.getTime()) && DateUtility.isCurrentHour(calendar) && getTimeZone() != null) {
            Calendar currentCal = Calendar.getInstance(getTimeZone());
            showCurrentTimeIndicator(currentCal);
            getTimeTillNextMarkerUpdate(currentCal);
        }
    }

    /**
     * Every invalidate of this view also re-applies the response labels and the time marker
     * through update.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        update();
    }

    /*
        This method is used to compute time in millisecond for updating the time indicator
     */
    private long getTimeTillNextMarkerUpdate(@NonNull Calendar currentDate) {

        int minute, second;
        Calendar nextDate = (Calendar) currentDate.clone();
        ScheduleItem.TimeInterval interval = DateUtility.getTimeInterval(nextDate);

        switch (interval) {
            case INTERVAL_00:
                minute = 15;
                second = 0;
                break;
            case INTERVAL_15:
                minute = 30;
                second = 0;
                break;
            case INTERVAL_30:
                minute = 45;
                second = 0;
                break;
            case INTERVAL_45:
                minute = 59;
                second = 59;
                break;
            default:
                minute = 0;
                second = 0;
                break;
        }

        nextDate.set(Calendar.MINUTE, minute);
        nextDate.set(Calendar.SECOND, second);
        nextDate.set(Calendar.MILLISECOND, 0);

        return nextDate.getTimeInMillis() - currentDate.getTimeInMillis();
    }

    /**
     * The top-of-hour row never gets the marker here. For other rows, the marker is shown in the
     * current row and then hidden in the row before it.
     */
    private void showCurrentTimeIndicator(Calendar date) {
        ScheduleItem.TimeInterval interval = DateUtility.getTimeInterval(date);
        if (interval != ScheduleItem.TimeInterval.INTERVAL_00) {
            StyledLinearLayout layout = getIntervalLayout(interval);
            final ImageView indicator = layout.findViewById(R.id.cc_my_schedule_card_current_time_indicator);
            indicator.setVisibility(View.VISIBLE);
            resetPreviousInterval(date, interval);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void resetPreviousInterval(Calendar currentDate, ScheduleItem.TimeInterval currentInterval) {
        ScheduleItem.TimeInterval previousInterval = null;
        switch (currentInterval) {
            case INTERVAL_45:
                Calendar date = ((Calendar) currentDate.clone());
                date.add(Calendar.SECOND, 2);
                if (DateUtility.getTimeInterval(date) == ScheduleItem.TimeInterval.INTERVAL_00) {
                    previousInterval = ScheduleItem.TimeInterval.INTERVAL_45;
                } else {
                    previousInterval = ScheduleItem.TimeInterval.INTERVAL_30;
                }
                break;
            case INTERVAL_30:
                previousInterval = ScheduleItem.TimeInterval.INTERVAL_15;
                break;
        }

        if (previousInterval != null) {
            StyledLinearLayout layout = getIntervalLayout(previousInterval);
            StyledRelativeLayout parent = layout.findViewById(R.id.cc_my_schedule_item_card_list);

            // The marker is only touched in rows whose layout contains a card list.
            if (parent != null) {
                layout.findViewById(R.id.cc_my_schedule_card_current_time_indicator).setVisibility(INVISIBLE);
            }
        }
    }

    /*
        HELPER METHODS
    */

    @SuppressWarnings("ConstantConditions")
    private void setupCardLayoutContracted(ScheduleItem.TimeInterval timeInterval, StyledRelativeLayout parent) {
        // The count includes the toggle button, so below 3 there are fewer than two cards to
        // stack.
        int count = parent.getChildCount();

        if (count < 3) // if there is only 2 children, no need to setup positioning
        {
            return;
        }
        // This is the number of cards. Five or more cards start at a 3 dp offset, four start at 3
        // dp, three at 2 dp and two at 1 dp.
        int tagValue = count - 1;
        int topMargin; // top margin
        int leftMargin; // left margin
        int rightMargin; // right margin
        if (tagValue >= 4) {
            topMargin = 3;
            leftMargin = 3;
            rightMargin = 0;
        } else if (tagValue == 3) {
            topMargin = 2;
            leftMargin = 2;
            rightMargin = 0;
        } else {
            topMargin = 1;
            leftMargin = 1;
            rightMargin = 0;
        }

        // reverse the indexes so that they'll show as stacked properly
        while (tagValue-- > 0) {
            RelativeLayout child = parent.findViewWithTag(tagValue);

            ScheduleItem scheduleItem = (ScheduleItem) child.getTag(R.id.cc_my_schedule_card_schedule_item);
            // Forgetting the expanded state means the next setupView also stacks this row.
            HourlyScheduleItemModel.expandedScheduleItems.remove(scheduleItem);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

                if (tagValue <= 3)
                {
                    // Every margin is twice the converted dp value.
                    layoutParams.leftMargin = (dpToPixels(leftMargin) * 2);
                    layoutParams.topMargin = (dpToPixels(topMargin) * 2);
                    layoutParams.rightMargin = (dpToPixels(rightMargin++) * 2);
                    --topMargin;
                    --leftMargin;
                } else {
                    layoutParams.leftMargin = (dpToPixels(leftMargin) * 2);
                    layoutParams.topMargin = (dpToPixels(topMargin) * 2);
                    layoutParams.rightMargin = (dpToPixels(rightMargin) * 2);
                }

            // Cards are raised in descending tag order, so tag 0, the first item, ends up in front
            // of the other cards.
            child.bringToFront();
            child.setLayoutParams(layoutParams);
        }
        ImageButton imageButton = parent.findViewById(R.id.cc_my_schedule_card_animate_button);
        imageButton.setBackgroundResource(R.drawable.schedule_expand);
        imageButton.setTag(R.id.cc_my_schedule_card_animate_button_tag_time_interval, timeInterval);
        imageButton.setTag(R.id.cc_my_schedule_card_animate_button_tag_button_state, ToggleButtonStates.EXPANDED);
        // Raised after the cards so the button stays above them.
        parent.bringChildToFront(imageButton);
    }

    @SuppressWarnings("ConstantConditions")
    private void setupCardLayoutExpanded(ScheduleItem.TimeInterval timeInterval, StyledRelativeLayout parent, boolean animate) {

        int count = parent.getChildCount();
        List<Animator> animatorList = new ArrayList<>();

        // count - 1 skips the toggle button, which is added as the row's last child.
        for (int tag = 0; tag < count - 1; tag++) {

            RelativeLayout child = parent.findViewWithTag(tag);
            ScheduleItem scheduleItem = (ScheduleItem) child.getTag(R.id.cc_my_schedule_card_schedule_item);

            if (!HourlyScheduleItemModel.expandedScheduleItems.contains(scheduleItem)) {
                HourlyScheduleItemModel.expandedScheduleItems.add(scheduleItem);
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.leftMargin = 0; // no margin
            layoutParams.rightMargin = 0; // no margin

            if (animate) {
                // The animated path runs after the layout has been drawn, so the current height is
                // already known. It moves each card from its current params to the target.
                layoutParams.topMargin = (child.getHeight() * tag);
                List<Animator> animators = getMarginAnimation(child, (RelativeLayout.LayoutParams) child.getLayoutParams(), layoutParams);
                animatorList.addAll(animators);
            } else {
                int finalTag = tag;
                // Without animation the cards may not be measured yet, so the height is read in a
                // posted runnable after layout.
                child.post(() -> {
                    layoutParams.topMargin = (finalTag * child.getHeight());
                    child.setLayoutParams(layoutParams);
                });
            }
        }
        ImageButton imageButton = parent.findViewById(R.id.cc_my_schedule_card_animate_button);
        imageButton.setBackgroundResource(R.drawable.schedule_contract);
        imageButton.setTag(R.id.cc_my_schedule_card_animate_button_tag_time_interval, timeInterval);
        // STACKED tells onClickToggleButtonShowSchedule that the next click stacks the row again.
        imageButton.setTag(R.id.cc_my_schedule_card_animate_button_tag_button_state, ToggleButtonStates.STACKED);

        if (animate) {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animatorList);
            // All margin animators for all cards run together over 200 ms.
            animatorSet.setDuration(200);
            animatorSet.start();
        }
    }

    /**
     * method for getting equivalent dp value to pixels
     *
     * @param pixels - equivalent dp to convert to pixel
     * @return - pixels value
     */
    @SuppressWarnings("SameParameterValue")
    private int dpToPixels(int pixels) {
        //get pixels value if it already exist in the mapping
        if (dpToPixels.indexOfKey(pixels) >= 0) {
            return dpToPixels.get(pixels);
        } else {
            //if it doesn't exist, calculate the pixels value and put it in the mapping
            int piValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, getResources().getDisplayMetrics());
            dpToPixels.put(pixels, piValue);
            return piValue;
        }
    }

    /*
    GETTER AND SETTERS
     */
    @Nullable
    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(@NonNull TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    @SuppressLint("ContentDescription")
    private ImageButton getImageButton(ScheduleItem.TimeInterval timeInterval) {

        ImageButton imageButton = new ImageButton(getContext());
        imageButton.setId(R.id.cc_my_schedule_card_animate_button);
        imageButton.setBackgroundResource(R.drawable.schedule_expand);
        imageButton.setContentDescription(getContext().getText(R.string.description_my_schedule_expand_contract));
        imageButton.setOnClickListener(this);
        imageButton.setTag(R.id.cc_my_schedule_card_animate_button_tag_time_interval, timeInterval);
        imageButton.setTag(R.id.cc_my_schedule_card_animate_button_tag_button_state, ToggleButtonStates.EXPANDED);
        imageButton.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        imageButton.setLayoutParams(layoutParams);

        return imageButton;
    }

    @SuppressLint("InflateParams")
    private StyledLinearLayout initialize15MinuteIntervalView(ScheduleItem.TimeInterval interval) {

        int layoutId;
        int value15min = View.VISIBLE;
        int value30min = View.GONE;

        switch (interval) {
            case INTERVAL_00:
                layoutId = R.id.cc_my_schedule_interval_00;
                value15min = INVISIBLE;
                break;
            case INTERVAL_15:
                layoutId = R.id.cc_my_schedule_interval_15;
                break;
            case INTERVAL_30:
                layoutId = R.id.cc_my_schedule_interval_30;
                value15min = View.GONE;
                value30min = View.VISIBLE;
                break;
            case INTERVAL_45:
                layoutId = R.id.cc_my_schedule_interval_45;
                break;
            default:
                layoutId = R.id.cc_my_schedule_interval_00;
                break;
        }

        StyledLinearLayout layout = scheduleHourlyView.findViewById(layoutId);

        layout.findViewById(R.id.cc_my_schedule_item_card_15_minute_marker)
                .setVisibility(value15min);

        layout.findViewById(R.id.cc_my_schedule_item_card_30_minute_marker)
                .setVisibility(value30min);

        layout.findViewById(R.id.cc_my_schedule_card_current_time_indicator).setVisibility(View.INVISIBLE);

        StyledRelativeLayout parent = layout.findViewById(R.id.cc_my_schedule_item_card_list);

        // Clearing the card list also drops any toggle button added by an earlier setupView.
        parent.removeAllViews(); // Reset the content of the child in case it has been updated

        return layout;
    }

    @SuppressLint("InflateParams")
    private RelativeLayout setupScheduleItemCardData(ScheduleItem scheduleItem, StyledRelativeLayout parent) {

        RelativeLayout child = (RelativeLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.list_item_my_schedule_item_card, parent, false);

        // This keyed tag is how the click handler, the layout methods and updateChildView find a
        // card's item.
        child.setTag(R.id.cc_my_schedule_card_schedule_item, scheduleItem);

        StyledTextView activityName = child.findViewById(R.id.cc_my_schedule_item_activity_name);
        activityName.setText(scheduleItem.getName());
        activityName.setEllipsize(TextUtils.TruncateAt.END);
        activityName.setSingleLine();

        StyledTextView activityDuration = child.findViewById(R.id.cc_my_schedule_item_activity_duration);
        activityDuration.setText(DateUtility.formatDisplayableStartAndEndTime(scheduleItem.getStartDatetime(), scheduleItem.getEndDatetime()));

        StyledTextView activityLocation = child.findViewById(R.id.cc_my_schedule_item_activity_location);

        String location = scheduleItem.getLocation();
        if (TextUtils.isEmpty(location)) {
            // INVISIBLE rather than GONE keeps the card the same height when there is no location.
            activityLocation.setVisibility(View.INVISIBLE);
        } else {
            activityLocation.setText(location);
            activityLocation.setVisibility(View.VISIBLE);
        }

        StyledImageView groupIcon = child.findViewById(R.id.cc_my_schedule_item_group_icon);
        // Shows the group icon only when the item reports invitees; the icon lookup is
        // null-checked in case the card layout lacks it.
        scheduleItem.hasInvitees(false, (hasInvites, inviteeCount) -> {
            if (groupIcon != null) {
                int iconVisibility = hasInvites ? VISIBLE : GONE;
                groupIcon.setVisibility(iconVisibility);
            }
        });

        // The response label needs the item's own invitee; when there is none, it is styled with
        // hasSelfSII false.
        scheduleItem.hasOrganizer(false, (hasSIIInvitee, isOrganizer) -> {
            if (hasSIIInvitee) {
                scheduleItem.getSelfScheduleItemInvitee(si -> setupResponseState(si, child, true));
            } else {
                // self invitee is null
                setupResponseState(null, child, false);
            }
        });

        return child;
    }

    /**
     * First resets the label to hidden, the title to black and the background to white, so a card
     * styled earlier, for example as declined, does not keep that look. It then applies the first
     * matching case: an item with an entity record oid gets no label; an organizer gets the host
     * label; an item without a self invitee is shown as prescheduled; otherwise the invitee's
     * state chooses the label.
     */
    private void setupResponseState(ScheduleItemInvitee scheduleItemInvitee, RelativeLayout cardContainer, boolean hasSelfSII) {
        ScheduleItem scheduleItem = (ScheduleItem) cardContainer.getTag(R.id.cc_my_schedule_card_schedule_item);
        StyledTextView responseState = cardContainer.findViewById(R.id.cc_my_schedule_item_response_state);
        responseState.setVisibility(View.INVISIBLE);

        StyledTextView title = cardContainer.findViewById(R.id.cc_my_schedule_item_activity_name);
        title.setTextColor(ResourcesCompat.getColor(getResources(), android.R.color.black, null));

        cardContainer.getBackground().setColorFilter(
                ResourcesCompat.getColor(getResources(), android.R.color.white, null),
                PorterDuff.Mode.SRC_ATOP);

        boolean isOrganizer = scheduleItemInvitee != null && scheduleItemInvitee.isOrganizer();
        ScheduleItemInvitee.State state = scheduleItemInvitee != null ?
                scheduleItemInvitee.getState() : null;

        // This is the same field onClickCardNavigateToDetailView uses to choose the activity URL
        // over the schedule-item URL.
        if (scheduleItem != null && !TextUtils.isEmpty(scheduleItem.getEntityRecordOid())) {
            responseState.setVisibility(View.INVISIBLE);
            return;
        }
        // Appointments hosted by the user
        if (scheduleItem != null && TextUtils.isEmpty(scheduleItem.getEntityRecordOid()) && isOrganizer) {
            responseState.setVisibility(View.VISIBLE);
            responseState.setText(R.string.schedule_my_schedule_schedule_item_appointment_host_status);
            responseState.setTypeface(null, Typeface.BOLD_ITALIC);
            responseState.setTextColor(ResourcesCompat.getColor(getResources(), R.color.pending_or_host, null));
            // further filter out scheduled appointments without invitees
            scheduleItem.hasInvitees(false, (hasInv, invCount) -> {
                if (!hasInv) {
                    responseState.setTypeface(null, Typeface.NORMAL);
                    responseState.setText(R.string.schedule_my_schedule_schedule_item_private_appointment_status);
                }
            });
            return;
        }
        // Appointments without a self invitee are shown as prescheduled
        if (scheduleItem != null && !hasSelfSII) {
            responseState.setVisibility(View.VISIBLE);
            responseState.setText(R.string.schedule_my_schedule_schedule_item_prescheduled_appointment_status);
            responseState.setTypeface(null, Typeface.NORMAL);
            responseState.setTextColor(ResourcesCompat.getColor(getResources(), R.color.pending_or_host, null));
            return;
        }
        // Analyze the state of the schedule item invite and assign UI state
        if (state != null) {
            responseState.setVisibility(View.VISIBLE);
            switch (state) {
                case PENDING:
                    responseState.setText(R.string.schedule_my_schedule_schedule_item_appointment_pending_response_status);
                    responseState.setTypeface(null, Typeface.NORMAL);
                    responseState.setTextColor(ResourcesCompat.getColor(getResources(), R.color.pending_or_host, null));
                    break;
                case ACCEPTED:
                    responseState.setText(R.string.schedule_my_schedule_schedule_item_appointment_accepted_status);
                    responseState.setTypeface(null, Typeface.NORMAL);
                    responseState.setTextColor(ResourcesCompat.getColor(getResources(), R.color.accepted, null));
                    break;
                case DECLINED:
                    responseState.setText(R.string.schedule_my_schedule_schedule_item_appointment_declined_status);
                    responseState.setTypeface(null, Typeface.NORMAL);
                    responseState.setTextColor(ResourcesCompat.getColor(getResources(), R.color.declined, null));
                    // A declined item also gets a muted title and a tinted card background on top
                    // of the red label.
                    title.setTextColor(ResourcesCompat.getColor(getResources(), R.color.subtitle_override, null));
                    cardContainer.getBackground().setColorFilter(
                            ResourcesCompat.getColor(getResources(), R.color.declined_bg, null),
                            PorterDuff.Mode.SRC_ATOP);
                    break;
                default:
                    // Any other state leaves the label hidden.
                    responseState.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /*
        OnCLickListeners
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cc_my_schedule_card_animate_button) {
            onClickToggleButtonShowSchedule(view);
        } else {
            View parent = (View) view.getParent();
            if (parent != null && parent.getId() == R.id.cc_my_schedule_item_card_list) {
                onClickCardNavigateToDetailView(view);
            }
        }
    }

    /**
     * The button's parent is the card list of its row, which both layout methods need.
     */
    private void onClickToggleButtonShowSchedule(View view) {
        ImageButton imageButton = (ImageButton) view;
        ScheduleItem.TimeInterval timeInterval = (ScheduleItem.TimeInterval) view.getTag(R.id.cc_my_schedule_card_animate_button_tag_time_interval);
        ToggleButtonStates tag = (ToggleButtonStates) view.getTag(R.id.cc_my_schedule_card_animate_button_tag_button_state);

        // Tapping the button while the row is stacked spreads it out with animation; tapping it
        // while expanded stacks it at once.
        if (tag == ToggleButtonStates.EXPANDED) {
            setupCardLayoutExpanded(timeInterval, (StyledRelativeLayout) imageButton.getParent(), true);
        } else if (tag == ToggleButtonStates.STACKED) {
            setupCardLayoutContracted(timeInterval, (StyledRelativeLayout) imageButton.getParent());
        }
    }

    /**
     * Prefers the activity URL when the item has an entity record oid, and falls back to the
     * schedule-item URL when it has an oid. With neither, or with an empty URL, nothing is
     * launched.
     */
    private void onClickCardNavigateToDetailView(View view) {
        ScheduleItem scheduleItem = (ScheduleItem) view.getTag(R.id.cc_my_schedule_card_schedule_item);
        String redirectUrl = null;

        if (scheduleItem == null) {
            return;
        } else if (!TextUtils.isEmpty(scheduleItem.getEntityRecordOid())) {
            redirectUrl = handler.getNxUrlForActivity(scheduleItem);
        } else if (scheduleItem.getOid() != null) {
            redirectUrl = handler.getNxUrlForScheduleItem(scheduleItem);
        }

        if (!TextUtils.isEmpty(redirectUrl)) {
            IntentBuilder intentBuilder = new IntentBuilder();
            view.getContext().startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(view.getContext(), redirectUrl));
        }
    }

    /**
     * Builds one animator per margin, from the original to the target value. Each frame reads the
     * view's live params rather than the passed originals, so the four animators do not overwrite
     * one another's margins; re-setting the params makes the view lay out again.
     */
    private List<Animator> getMarginAnimation(View view, RelativeLayout.LayoutParams originalLayoutParam, RelativeLayout.LayoutParams targetLayoutParam) {

        List<Animator> animatorList = new ArrayList<>(4);

        // Animate the top margin of the child
        ValueAnimator topAnimator = ValueAnimator.ofInt(originalLayoutParam.topMargin, targetLayoutParam.topMargin);
        topAnimator.addUpdateListener(animation -> {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            Integer value = ((Integer) animation.getAnimatedValue());
            if (value != null && layoutParams != null) {
                layoutParams.topMargin = value;
            }
            view.setLayoutParams(layoutParams);
        });

        // Animate the left margin of the child
        ValueAnimator leftAnimator = ValueAnimator.ofInt(originalLayoutParam.leftMargin, targetLayoutParam.leftMargin);
        leftAnimator.addUpdateListener(animation -> {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            Integer value = ((Integer) animation.getAnimatedValue());
            if (value != null && layoutParams != null) {
                layoutParams.leftMargin = value;
            }
            view.setLayoutParams(layoutParams);
        });

        // Animate the right margin of the child
        ValueAnimator rightAnimator = ValueAnimator.ofInt(originalLayoutParam.rightMargin, targetLayoutParam.rightMargin);
        rightAnimator.addUpdateListener(animation -> {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            Integer value = ((Integer) animation.getAnimatedValue());
            if (value != null && layoutParams != null) {
                layoutParams.rightMargin = value;
            }
            view.setLayoutParams(layoutParams);
        });

        // Animate the bottom margin of the child
        ValueAnimator bottomAnimator = ValueAnimator.ofInt(originalLayoutParam.bottomMargin, targetLayoutParam.bottomMargin);
        bottomAnimator.addUpdateListener(animation -> {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            Integer value = ((Integer) animation.getAnimatedValue());
            if (value != null && layoutParams != null) {
                layoutParams.bottomMargin = value;
            }
            view.setLayoutParams(layoutParams);
        });

        // The order in the list does not matter, because the caller plays the animators together.
        animatorList.add(bottomAnimator);
        animatorList.add(rightAnimator);
        animatorList.add(topAnimator);
        animatorList.add(leftAnimator);

        return animatorList;
    }

    /**
     * Re-applies the response state on every card in all four rows and refreshes the time marker.
     * It does not rebuild cards or change whether a row is stacked or expanded.
     */
    public void update() {
        StyledLinearLayout parentView1 = this.scheduleHourlyView.findViewById(R.id.cc_my_schedule_interval_00);
        StyledLinearLayout parentView2 = this.scheduleHourlyView.findViewById(R.id.cc_my_schedule_interval_15);
        StyledLinearLayout parentView3 = this.scheduleHourlyView.findViewById(R.id.cc_my_schedule_interval_30);
        StyledLinearLayout parentView4 = this.scheduleHourlyView.findViewById(R.id.cc_my_schedule_interval_45);

        StyledRelativeLayout childLayout = parentView1.findViewById(R.id.cc_my_schedule_item_card_list);
        updateChildView(childLayout);

        childLayout = parentView2.findViewById(R.id.cc_my_schedule_item_card_list);
        updateChildView(childLayout);

        childLayout = parentView3.findViewById(R.id.cc_my_schedule_item_card_list);
        updateChildView(childLayout);

        childLayout = parentView4.findViewById(R.id.cc_my_schedule_item_card_list);
        updateChildView(childLayout);

        updateTimeIndicator();
    }

    /**
     * Only RelativeLayout children that carry an item tag are refreshed, so the ImageButton toggle
     * is skipped. The self invitee is fetched whatever hasOrganizer reports, and that flag is
     * passed on as hasSelfSII.
     */
    private void updateChildView(StyledRelativeLayout container) {
        if (container == null) {
            return;
        }

        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof RelativeLayout) {
                ScheduleItem scheduleItem = (ScheduleItem) child.getTag(R.id.cc_my_schedule_card_schedule_item);
                if (scheduleItem != null) {
                    scheduleItem.hasOrganizer(true, (hasSiiInvitee, isOrganizer) ->
                            scheduleItem.getSelfScheduleItemInvitee(si ->
                                    setupResponseState(si, (RelativeLayout) child, hasSiiInvitee)));
                }
            }
        }
    }
}
