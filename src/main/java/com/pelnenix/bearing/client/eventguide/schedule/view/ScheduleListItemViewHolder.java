/*
 * Binds one schedule list row: name, location, track colour, start and end times converted from
 * the event's zone to the preferred display zone, an optional icon, a spoken description, a status
 * pill and the add-to-schedule toggle. bindItem stores the item that onClick later reads. A toggle
 * tap goes to the adapter's listener with the flipped scheduled state, while a tap elsewhere on
 * the row opens an appointment or activity detail screen. The same row can also show a section
 * header and a time zone banner, whose adjust button sends a local broadcast asking for the time
 * zone dialog. Views are looked up once in the constructor and reused on every rebind, so bind
 * code sets visibility explicitly instead of relying on the layout's defaults.
 */
package com.pelnenix.bearing.client.eventguide.schedule.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.myschedule.AppointmentDetailIntentBuilder;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleListRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleListItemData;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.TimeZoneViewModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.TimeZoneDisplay;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.AccessibilityUtility;
import com.pelnenix.util.RGBColor;
import com.pelnenix.view.Circle;
import com.pelnenix.view.PillView;
import com.pelnenix.view.ScheduleToggleButton;
import com.pelnenix.view.StyledTintableImageView;
import com.pelnenix.view.util.ImageSource;
import com.cvent.oss.android.uicomponents.MultiRingedSpinner;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The holder is its own click listener for both the whole row and the schedule toggle; onClick
 * tells them apart by view type.
 */
@SuppressWarnings("PMD.GodClass")
public class ScheduleListItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private View itemDetails;
    private View headerContainer;
    private TextView headerTitle;
    View timeZoneContainer;
    TextView timeZoneHeader;
    TextView timeZoneAdjustButton;
    TextView name;
    private TextView location;
    TextView track;
    private Circle circle;
    TextView startTime;
    TextView startDate;
    TextView endTime;
    TextView endDate;
    StyledTintableImageView icon;
    ScheduleToggleButton scheduleToggle;
    PillView scheduleItemPill;
    MultiRingedSpinner pendingReservation;

    /**
     * Set by bindItem and read by onClick, so it is null until the first bind.
     */
    private ScheduleListItemData itemData;
    /**
     * Joda date pattern for the start and end dates, which are shown only when an item spans
     * different days.
     */
    private String multidayFormat;
    /**
     * May be null, in which case toggle taps are ignored.
     */
    private ScheduleListRecyclerAdapter.OnToggleListener scheduleToggleListener;

    public ScheduleListItemViewHolder(View itemView, String multidayFormat, ScheduleListRecyclerAdapter.OnToggleListener scheduleToggleListener) {
        super(itemView);

        itemDetails = itemView.findViewById(R.id.item_details);

        headerContainer = itemView.findViewById(R.id.list_header_container);
        headerTitle = (TextView) itemView.findViewById(R.id.list_header_title);

        timeZoneContainer = itemView.findViewById(R.id.schedule_list_timezone_container);
        timeZoneHeader = (TextView) itemView.findViewById(R.id.schedule_list_timezone_prompt);
        timeZoneAdjustButton = (TextView) itemView.findViewById(R.id.schedule_list_timezone_adjust_button);

        name = (TextView) itemView.findViewById(R.id.list_name);
        location = (TextView) itemView.findViewById(R.id.list_location);
        track = (TextView) itemView.findViewById(R.id.list_track);
        circle = (Circle) itemView.findViewById(R.id.list_track_circle);
        startTime = (TextView) itemView.findViewById(R.id.list_start_time);
        startDate = (TextView) itemView.findViewById(R.id.list_start_date);
        endTime = (TextView) itemView.findViewById(R.id.list_end_time);
        endDate = (TextView) itemView.findViewById(R.id.list_end_date);
        icon = (StyledTintableImageView) itemView.findViewById(R.id.list_item_async_image);
        scheduleToggle = (ScheduleToggleButton) itemView.findViewById(R.id.list_add_schedule);
        scheduleToggle.setOnClickListener(this);
        scheduleItemPill = (PillView) itemView.findViewById(R.id.schedule_item_pill_view);
        pendingReservation = (MultiRingedSpinner) itemView.findViewById(R.id.pending_action_spinner);

        // Uses the shared header height as a floor so an empty header row keeps a consistent size.
        headerContainer.setMinimumHeight(itemView.getResources().getDimensionPixelSize(com.pelnenix.bearing.R.dimen.sectioned_list_header_height));

        itemView.setOnClickListener(this);

        this.multidayFormat = multidayFormat;
        this.scheduleToggleListener = scheduleToggleListener;
    }

    /**
     * Times are parsed with inputFormat's pattern as if they were in the event's zone, shifted to
     * the preferred display zone and printed with hoursMinutesFormat's pattern. For example, with
     * the event in UTC-5 and display in UTC, 09:00 to 10:00 reads 14:00 to 15:00. If no event is
     * selected, it stops after name, location, track and colour and leaves the remaining views
     * untouched.
     */
    @SuppressWarnings("PMD.NPathComplexity")
    public void bindItem(boolean showSchedule, ScheduleListItemData item, SimpleDateFormat inputFormat, SimpleDateFormat hoursMinutesFormat, boolean isUsingSessionCapacity, @NonNull User user) {
        itemData = item;

        name.setText(item.name);
        location.setText(item.location);
        track.setText(item.track);

        String trackColor = item.trackColor;

        // An empty colour string sets colour 0 on the circle instead of parsing.
        if (!TextUtils.isEmpty(trackColor)) {
            circle.setColor(RGBColor.colorFromString(trackColor));
        } else {
            circle.setColor(0);
        }

        Event event = Event.getSelectedEvent();
        if (event == null) {
            return;
        }

        DateTimeZone timeZoneToDisplay = DateTimeZone.forTimeZone(TimeZoneDisplay.getPreferredTimeZone(event));
        DateTimeZone eventTimeZone = DateTimeZone.forTimeZone(event.timeZone());

        // The SimpleDateFormat pattern is reused as a Joda pattern, so it must only use letters
        // that both libraries read the same way.
        DateTimeFormatter eventTimeZoneFormat = DateTimeFormat.forPattern(inputFormat.toPattern()).withZone(eventTimeZone);

        LocalDateTime startDateTime = eventTimeZoneFormat.parseDateTime(item.startDateTime).withZone(timeZoneToDisplay).toLocalDateTime();
        LocalDateTime endDateTime = eventTimeZoneFormat.parseDateTime(item.endDateTime).withZone(timeZoneToDisplay).toLocalDateTime();

        String formatPattern = hoursMinutesFormat.toPattern();

        startTime.setText(startDateTime.toString(formatPattern));
        endTime.setText(endDateTime.toString(formatPattern));

        // daysBetween counts whole days between the two local times, so 23:00 to 01:00 the next
        // day gives 0 and hides the dates, while a span of a full day or more shows them.
        if (Days.daysBetween(startDateTime, endDateTime).getDays() != 0) {
            startDate.setText(startDateTime.toString(multidayFormat));
            endDate.setText(endDateTime.toString(multidayFormat));

            // Start and end dates always change visibility together, so checking startDate alone
            // is enough, and visibility is set only when it differs.
            if (startDate.getVisibility() != View.VISIBLE) {
                startDate.setVisibility(View.VISIBLE);
                endDate.setVisibility(View.VISIBLE);
            }
        } else if (startDate.getVisibility() != View.GONE) {
            startDate.setVisibility(View.GONE);
            endDate.setVisibility(View.GONE);
        }

        ImageSource.Builder builder = new ImageSource.Builder();
        builder.assetUrl(item.assetUrl);

        if (ApplicationSettings.isFeatureEnabled("schedule_icons")) {
            // The icon name is added only while the schedule_icons feature is on; otherwise the
            // image comes from the asset URL alone.
            builder.iconName(item.iconName);
        }
        ImageSource imageSource = builder.build();

        // The icon is shown only when there is an asset URL; an icon name without one leaves it
        // hidden.
        if (imageSource.getAssetUrl() != null) {
            if (icon.getVisibility() != View.VISIBLE) {
                icon.setVisibility(View.VISIBLE);
            }
            icon.setTintColorRes(R.color.list_section_header_base);
            icon.setImageSource(imageSource);
            icon.loadImage();
        } else if (icon.getVisibility() != View.GONE) {
            icon.setVisibility(View.GONE);
        }

        final Context context = ApplicationDelegate.getContext();
        String status = "";
        // The same hint is computed again in setCellStateForAppointment, so the spoken status
        // matches the pill.
        @Appointment.AppointmentStatusHint
        int appointmentStatusHint = Appointment.getAppointmentStatusHint(
            item.numOfNoneDeclinedSent,
            isAppointmentHost(item),
            item.isEditable,
            ScheduleItemInvitee.State.from(item.myInvitationState));

        // 1: the user hosts the appointment
        if (appointmentStatusHint == 1) {
            status = context.getString(R.string.appointment_status_host);
        } else {
            // Otherwise the invitation state's text is followed by " invitation"; with no state a
            // single space is passed so the format argument is never empty.
            if (item.myInvitationState != null) {
                status = item.myInvitationState + " invitation";
            } else {
                status = " ";
            }
        }
        String description = "";
        // Depends on the date visibility set above, so dates are spoken only when they are shown
        // on screen.
        if (startDate.getVisibility() == View.GONE) {
            description = context.getString(R.string.description_schedule_list_item_talkback_without_date,
                name.getText().toString(),
                startTime.getText().toString(),
                endTime.getText().toString(),
                track.getText().toString(),
                location.getText().toString(),
                status);
        } else {
            description = context.getString(R.string.description_schedule_list_item_talkback_with_date,
                name.getText().toString(),
                startDate.getText().toString(),
                startTime.getText().toString(),
                endDate.getText().toString(),
                endTime.getText().toString(),
                track.getText().toString(),
                location.getText().toString(),
                status);
        }

        if (!TextUtils.isEmpty(description)) {
            AccessibilityUtility.setContentDescription(itemDetails, description);
        }

        // Both recompute the capacity status from the item and the user; the pill may also replace
        // the row background.
        updatePillState(item, isUsingSessionCapacity, user);
        updateAccessoryImage(showSchedule, item, isUsingSessionCapacity, user);

    }

    /**
     * Shows the banner only when the view model gives header text; with empty text nothing changes
     * here, so callers use hideTimeZoneHeader. The adjust button appears only when adjustment is
     * enabled and the device default zone has different rules from currentTimeZone. hasSameRules
     * compares offsets and daylight rules rather than ids, so two zone names with the same rules
     * count as agreeing.
     */
    public void setupTimeZoneHeader(TimeZone currentTimeZone, TimeZoneViewModel viewModel, int contextIdentifier) {
        String timeZoneHeaderText = viewModel.getTimeZoneHeaderText();
        if (!TextUtils.isEmpty(timeZoneHeaderText)) {
            boolean defaultTimeZoneAgreesWithCurrent = TimeZone.getDefault().hasSameRules(currentTimeZone);
            if (viewModel.isTimeZoneAdjustmentEnabled() && !defaultTimeZoneAgreesWithCurrent) {
                setupTimeZoneAdjustButton(viewModel.getEvent().getOid(), contextIdentifier);
            }

            timeZoneContainer.setVisibility(View.VISIBLE);
            // The row details and the banner text are both made focusable so that accessibility
            // focus can stop on each of them separately.
            itemDetails.setFocusable(true);

            timeZoneHeader.setText(timeZoneHeaderText);
            timeZoneHeader.setFocusable(true);
            AccessibilityUtility.setContentDescription(timeZoneHeader, timeZoneHeaderText);
        }
    }

    /**
     * A click sends a LocalBroadcastManager broadcast, which stays inside this app, carrying the
     * event oid and the caller's context identifier. Nothing is sent when the oid is empty or the
     * view has no context.
     */
    private void setupTimeZoneAdjustButton(final String eventOid, final int contextIdentifier) {
        this.timeZoneAdjustButton.setVisibility(View.VISIBLE);

        CharSequence adjustedTimeZoneButtonText = ApplicationDelegate.getContext().getText(R.string.schedule_time_zone_adjust);
        this.timeZoneAdjustButton.setText(adjustedTimeZoneButtonText);
        AccessibilityUtility.setContentDescription(this.timeZoneAdjustButton, adjustedTimeZoneButtonText);
        // Gives the double-tap hint spoken by TalkBack in addition to the button label.
        AccessibilityUtility.setDoubleTapContent(this.timeZoneAdjustButton, timeZoneAdjustButton.getResources().getString(R.string.description_adjust_time_zone));

        this.timeZoneAdjustButton.setOnClickListener(v -> {

            if (v.getId() == R.id.schedule_list_timezone_adjust_button && !TextUtils.isEmpty(eventOid)) {
                final Context context = v.getContext();
                if (context != null) {
                    Intent intent = new Intent("com.pelnenix.bearing.client.eventguide.scheduleTimeZoneDialog");

                    intent.putExtra(
                        "event_oid",
                        eventOid);
                    intent.putExtra("context_identifier", contextIdentifier);

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        });
    }

    public void hideTimeZoneHeader() {
        timeZoneContainer.setVisibility(View.GONE);
    }

    /**
     * There are 3 possible types of list header rows, and this correlates to their types.
     */
    public void setupHeader(int type, String text) {

        // Types 0 and 1 are handled alike: the header is shown, and its title is hidden when text
        // is empty. Type 2 hides the whole header, and any other value changes nothing.
        switch (type) {

            case 0:
            case 1:
                headerContainer.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(text)) {
                    headerTitle.setVisibility(View.GONE);
                } else {
                    headerTitle.setText(text);
                    headerTitle.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                headerContainer.setVisibility(View.GONE);
                break;
        }

    }

    private Intent getDetailIntent(Context context, @NonNull ScheduleListItemData item) {
        if (isAppointment(item) &&
                !TextUtils.isEmpty(item.scheduleItemOid) &&
                !TextUtils.isEmpty(item.name)) {
            return new AppointmentDetailIntentBuilder(
                Event.getSelectedEvent(),
                item.scheduleItemOid,
                item.name,
                item.appointmentType).build(context);
        } else {
            final Uri.Builder uriBuilder = Uri.parse("nx://detail").buildUpon();
            uriBuilder.appendQueryParameter("tableName", "activities");
            uriBuilder.appendQueryParameter("oid", item.activityOid);

            return new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, uriBuilder.toString());
        }
    }

    private boolean isAppointment(@NonNull ScheduleListItemData item) {
        String itemOid = item.activityOid;
        String scheduledItemOid = item.scheduleItemOid;

        // A row counts as an appointment only when it has no activity oid but does have a schedule
        // item oid.
        return TextUtils.isEmpty(itemOid) && !TextUtils.isEmpty(scheduledItemOid);
    }

    private boolean isAppointmentHost(@NonNull ScheduleListItemData item) {
        boolean isAppointment = isAppointment(item);
        if (!isAppointment)
            return false;

        boolean isOrganizer = item.isOrganizer;
        int numOfInviteesSent = item.numOfInviteesSent;

        // An organizer who has sent no invitations yet is not treated as the host.
        return isOrganizer && numOfInviteesSent > 0;
    }

    private void updatePillState(
            @NonNull ScheduleListItemData item, boolean isUsingSessionCapacity, @NonNull User user) {
        PillView.PillState state;
        // Appointments get an invitation status pill. Other items show a capacity pill only for a
        // non-zero capacity status, and otherwise get an empty pill and the default row
        // background.
        if (isAppointment(item)) {
            state = setCellStateForAppointment(item);
        } else if (item.getCapacityStatus(isUsingSessionCapacity, user) != 0) {
            // Only show a capacity pill when a capacity status is set
            state = PillView.PillState.newInstanceWithSessionCapacity(item.getCapacityStatus(isUsingSessionCapacity, user));
        } else {
            state = new PillView.PillState();
            itemView.setBackgroundResource(R.drawable.list_selector_schedule);
        }

        scheduleItemPill.setPillState(state);
    }

    private PillView.PillState setCellStateForAppointment(@NonNull ScheduleListItemData item) {
        ScheduleItemInvitee.State myInviteeState = ScheduleItemInvitee.State.from(item.myInvitationState);
        int numOfNoneDeclinedSent = item.numOfNoneDeclinedSent;
        boolean isAppointmentHost = isAppointmentHost(item);
        boolean isEditable = item.isEditable;

        int cellBackground;
        // The pending background is used only when the user is neither host nor editor and the
        // invitation is still PENDING; every other combination gets the default background.
        if (isAppointmentHost || isEditable || myInviteeState != ScheduleItemInvitee.State.PENDING) {
            cellBackground = R.drawable.list_selector_schedule;
        } else {
            cellBackground = R.drawable.list_selector_schedule_pending;
        }
        itemView.setBackgroundResource(cellBackground);

        @Appointment.AppointmentStatusHint
        int statusHint = Appointment.getAppointmentStatusHint(
                numOfNoneDeclinedSent, isAppointmentHost, isEditable, myInviteeState);

        return newInstanceWithAppointmentStatusHint(statusHint);
    }

    /**
     * It first shows the toggle and hides the spinner, so a reused row loses the previous item's
     * state. The toggle is then hidden when the schedule is not shown, when there is no item or
     * when the item is an appointment. It is disabled while a user action is still processing.
     */
    private void updateAccessoryImage(boolean showSchedule, @Nullable ScheduleListItemData item, boolean isUsingSessionCapacity, @NonNull User user) {
        scheduleToggle.setVisibility(View.VISIBLE);
        pendingReservation.setVisibility(View.INVISIBLE);

        if (!showSchedule || item == null || isAppointment(item)) {
            scheduleToggle.setVisibility(View.INVISIBLE);
            return;
        }

        scheduleToggle.setEnabled(!item.isProcessingUserAction);

        int itemCapacityStatus = item.getCapacityStatus(isUsingSessionCapacity, user);

        // Statuses 1 and 5 cannot be toggled from the list
        if (itemCapacityStatus == 1 || itemCapacityStatus == 5 || item.isReservationPending) {
            scheduleToggle.setVisibility(View.INVISIBLE);
        } else {
            scheduleToggle.setImageResource(R.drawable.selector_list_schedule_add);
            scheduleToggle.setState(item.isScheduled);
        }

        if (item.isReservationPending) {
            // The spinner takes the place of the toggle hidden above; INVISIBLE, unlike GONE,
            // keeps the toggle's layout space so the row does not shift.
            pendingReservation.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof ScheduleToggleButton) {
            // The tap is dropped when there is no listener, no item, no activity oid, or when the
            // holder has no adapter position, for example while its row is being removed.
            if (scheduleToggleListener == null ||
                itemData == null ||
                TextUtils.isEmpty(itemData.activityOid) ||
                getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }

            // The listener receives the desired new scheduled state and whether capacityType is
            // exactly "limited".
            scheduleToggleListener.onChange(getAdapterPosition(),
                itemData.activityOid,
                !itemData.isScheduled,
                "limited".equals(itemData.capacityType));
        } else {
            // Any tap other than the toggle opens the detail screen for the item bound last.
            final Intent intent = getDetailIntent(v.getContext(), itemData);
            v.getContext().startActivity(intent);
        }
    }

    /**
     * Maps each hint to a text and, for some hints, an icon, background or text colour. Hint 1
     * sets only text, so the host pill keeps the default look, and an unknown hint returns a state
     * with nothing set.
     */
    protected static PillView.PillState newInstanceWithAppointmentStatusHint(
            @Appointment.AppointmentStatusHint int appointmentHint) {
        PillView.PillState state = new PillView.PillState();

        switch (appointmentHint) {
            case 1: // host
                state.textId(R.string.appointment_status_host);
                break;
            case 3: // invitation pending
                state.textId(R.string.appointment_status_invitation_pending);
                state.backgroundId(R.drawable.bkg_pending_pill);
                break;
            case 4: // invitation accepted
                state.textId(R.string.appointment_status_invitation_accepted);
                state.iconId(R.drawable.icon_accepted);
                break;
            case 2: // all invitees declined
                state.textId(R.string.appointment_status_all_invitees_declined);
                state.iconId(R.drawable.icon_declined);
                state.textColorId(R.color.pill_alert_text_color);
                break;
            default:
                break;
        }

        return state;
    }
}
