package com.pelnenix.bearing;

import static com.pelnenix.bearing.AppLauncher.findByText;
import static com.pelnenix.bearing.AppLauncher.visibleTexts;
import static com.pelnenix.bearing.EventDownloadTest.screen;
import static com.pelnenix.bearing.EventDownloadTest.tapText;
import static com.pelnenix.bearing.ScheduleTest.logInAsAda;
import static com.pelnenix.bearing.ScheduleTest.openCloudSummit;
import static com.pelnenix.bearing.ScheduleTest.openSchedule;
import static com.pelnenix.bearing.ScheduleTest.pickDay;
import static com.pelnenix.bearing.ScheduleTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.myschedule.EditCustomScheduleItemActivity;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.ScheduleRoutes;
import stubserver.StandInServer;
import stubserver.SyncRoutes;

/** Appointments and invitations: the form, the attendee picker, the detail and the invitations list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
// The app's data outlives a test here: the new-appointment button shows only beside an invitation, so the test that
// declines the pending one runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppointmentTest {
    /**
     * Started again before each test; its log is cleared then so each test sees only its own
     * requests.
     */
    private StandInServer server;
    private ScheduleRoutes schedule;
    /**
     * The event's appointment mode as this test found it, written back after the test.
     */
    private String appointmentMode;

    /** Before the app is made, so the URLs it builds as it starts (core analytics) point at the stand-in server. */
    @BeforeClass
    public static void startServerBeforeTheApp() throws Exception {
        // The returned server is not kept; all that matters is that it runs before the app exists.
        StandInServer.start(0);
    }

    @Before
    public void start() throws Exception {
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // Appending or clearing the log happens under the lock of server.log, as requested() and
        // state() also do.
        server = StandInServer.start(0);
        schedule = ScheduleRoutes.of(server);
        synchronized (server.log) {
            server.log.clear();   // the server outlives a test here: each test reads only its own requests
        }
        // Must be read before openEvent changes the mode, or @After would restore the test's own
        // value.
        appointmentMode = ScheduleTest.eventDetail(server, "appointment_mode");
        ScheduleTest.firstStart();
    }

    @After
    public void stop() {
        stopSyncAndRestore(server, appointmentMode);
    }

    /** After a test: the event kept in sync no more, and its appointment mode as the test found it. */
    static void stopSyncAndRestore(StandInServer server, String appointmentMode) {
        // Syncing stops first; then the server's copy of the event gets its old appointment mode
        // back.
        com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient.getInstance().stopSync();
        SyncRoutes.of(server).changeEvent("EV-SUMMIT", "appointment_mode", appointmentMode);
    }

    // ---- Steps a user takes ---------------------------------------------------------------------------------

    /** Signed in as Ada, on the opened event whose appointments the server runs in the given mode. */
    static void openEvent(StandInServer server, String mode) throws InterruptedException {
        // The mode is changed on the server before login, and the assert below waits up to 30 s
        // for the synced local Event to carry it.
        SyncRoutes.of(server).changeEvent("EV-SUMMIT", "appointment_mode", mode);
        logInAsAda();
        openCloudSummit();
        assertTrue(Host.settleUntil(() -> mode.equals(Event.getSelectedEvent().getAppointmentMode()), 30_000));
    }

    private static TabLayout tabs() {
        return view(R.id.schedule_tab_layout);
    }

    /** My Schedule's Appointments tab (the user's invitations, and the button for a new appointment). */
    private static void openAppointmentsTab() throws InterruptedException {
        openSchedule("My Schedule");
        // Index 2 is the Appointments tab.
        tabs().getTabAt(2).select();
        Host.settle();
    }

    private static void openNewAppointmentForm() throws InterruptedException {
        openAppointmentsTab();
        // Waits up to 5 s for the floating button; its visibility depends on the loaded data.
        assertTrue(screen().toString(), Host.settleUntil(() -> view(R.id.list_floating_action_button).getVisibility() == View.VISIBLE, 5000));
        view(R.id.list_floating_action_button).performClick();
        Host.settle();
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof EditCustomScheduleItemActivity);
    }

    /** The text field of the top screen whose hint is the given string. */
    private static EditText field(int hint) {
        // Unlike visibleTexts, this walk includes hidden views. String.valueOf stops a missing
        // hint from throwing during the compare.
        List<View> all = new ArrayList<>();
        collect(Host.top().getWindow().getDecorView(), all);
        for (View v : all) {
            if (v instanceof EditText && Host.top().getString(hint).contentEquals(String.valueOf(((EditText) v).getHint()))) {
                return (EditText) v;
            }
        }
        // The failure message names the hint it looked for and lists the screen's texts.
        throw new AssertionError("no field " + Host.top().getString(hint) + " in " + screen());
    }

    private static void collect(View v, List<View> all) {
        // Pre-order: each parent comes before its children, and every view is added whether shown
        // or not.
        all.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), all);
            }
        }
    }

    /** Taps the view showing the text, or the nearest clickable view around it (as findByText finds it). */
    private static void tapAround(View root, String text) throws InterruptedException {
        // findByText returns the nearest clickable ancestor of the matching text, so performClick
        // reaches the row's own handler.
        View v = findByText(root, text);
        assertNotNull(text + " in " + visibleTexts(root), v);
        v.performClick();
        Host.settle();
    }

    private static void tapMenu(int title) throws InterruptedException {
        // Chosen by its title as a string resource and delivered the same way a real options-menu
        // selection is.
        android.view.Menu menu = shadowOf(Host.top()).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (Host.top().getString(title).contentEquals(menu.getItem(i).getTitle())) {
                Host.top().onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + Host.top().getString(title));
    }

    /** The invitee picker: each name searched for and its row tapped. */
    private static void pickInvitees(List<String> names) throws InterruptedException {
        // Tapping the "no invitees" text of the form opens the picker, which the assert checks.
        tapText(Host.top().getString(R.string.schedule_item_form_no_invitees));
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof AttendeePickerActivity);
        for (String name : names) {
            ((EditText) view(R.id.search_field)).setText(name);
            // For each name, waits up to 5 s until the search shows a row with that name, then
            // taps it; the picker stays open, and the caller leaves it with back.
            assertTrue(screen().toString(), Host.settleUntil(() -> findByText(view(R.id.recycler_list), name) != null, 5000));
            tapAround(view(R.id.recycler_list), name);
        }
    }

    /**
     * Log entries start with method and path, so a prefix such as "DELETE
     * /v3_my_schedule_delete_item_url/OID" matches any request to that item.
     */
    private boolean requested(String prefix) {
        synchronized (server.log) {
            return server.log.stream().anyMatch(r -> r.startsWith(prefix));
        }
    }

    private String state() {
        synchronized (server.log) {
            // At most the last 12 requests: with 5 logged, the range is subList(0, 5).
            return "server " + server.log.subList(Math.max(0, server.log.size() - 12), server.log.size())
                    + " history " + schedule.received("ada-attendee") + " screen " + screen();
        }
    }

    private static String meRow(String title) {
        // The content description of the row holding the title, which in this test also carries
        // the count of new items.
        return String.valueOf(findByText(Host.top().getWindow().getDecorView(), title).getContentDescription());
    }

    // ---- Jobs ------------------------------------------------------------------------------------------------

    /** Jobs 1-3: a new appointment with an invitee is posted, shows in My Schedule, and its creator edits and deletes it. */
    @Test
    public void anAppointmentWithAnInviteeIsPostedShownEditedAndDeleted() throws Exception {
        // Only the native mode offers invitees on the form.
        openEvent(server, "native");
        openNewAppointmentForm();
        assertEquals(Host.top().getString(R.string.schedule_item_form_title), Host.top().getTitle().toString());
        field(R.string.binding_custom_event_title_hint).setText("Roadmap sync");
        field(R.string.binding_custom_event_location_hint).setText("Room B");
        // times() lists start date, start time, end date and end time; passing false moves the
        // first view showing the start date one day ahead.
        moveDate(times().get(0), false, 1);   // tomorrow, with a reminder 15 minutes before
        List<View> all = new ArrayList<>();
        collect(Host.top().getWindow().getDecorView(), all);
        // The first Spinner on the form is taken to be the reminder choice.
        android.widget.Spinner reminders = (android.widget.Spinner) all.stream().filter(v -> v instanceof android.widget.Spinner).findFirst().get();
        for (int i = 0; i < reminders.getAdapter().getCount(); i++) {
            // Picks the entry whose text begins "15 ".
            if (String.valueOf(reminders.getAdapter().getItem(i)).startsWith("15 ")) {
                reminders.setSelection(i);
                reminders.getOnItemSelectedListener().onItemSelected(reminders, reminders.getSelectedView(), i, i);   // as its layout pass does
            }
        }
        Host.settle();
        pickInvitees(List.of("Jordan Blake"));
        Host.back();   // Back confirms the choice
        assertTrue(screen().toString(), screen().contains("Jordan Blake"));

        tapText(Host.top().getString(R.string.universal_create));
        // Waits up to 10 s for the server history of ada-attendee to record Jordan as a pending
        // invitee.
        assertTrue(state(), Host.settleUntil(() -> schedule.received("ada-attendee").contains("invitee jordan-blake PENDING"), 10_000));
        assertTrue(state(), schedule.received("ada-attendee").contains("Roadmap sync added"));
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof ScheduleActivity);
        ScheduleItem item = SyncObject.findFirstByField(ScheduleItem.class, "name", "Roadmap sync");
        assertNotNull(item);
        Reminder reminder = Reminder.reminderForOid(item.getOid());
        assertNotNull(reminder);
        // Fire time and start time must be 15 × 60 000 = 900 000 ms apart.
        assertEquals(15 * 60_000L, reminder.getStartDatetime().getTime() - reminder.getFireDate().getTime());

        // Back on My Schedule: the sync round that starts again brings her as its organizer, and it shows.
        tabs().getTabAt(0).select();
        Host.settle();
        // The first ten characters of start_datetime are its date, which LocalDate.parse reads in
        // ISO form; that day is then opened in the schedule.
        pickDay(LocalDate.parse(item.getAsString("start_datetime").substring(0, 10)));
        // Up to 20 s, because the item appears only after a sync round returns it.
        assertTrue(screen().toString(), Host.settleUntil(() -> screen().contains("Roadmap sync"), 20_000));

        tapAround(Host.top().getWindow().getDecorView(), "Roadmap sync");
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof DetailActivity);
        assertTrue(screen().toString(), screen().containsAll(List.of("Roadmap sync", "Room B", "Jordan Blake")));
        tapMenu(R.string.universal_edit);
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof EditCustomScheduleItemActivity);
        assertEquals("Roadmap sync", field(R.string.binding_custom_event_title_hint).getText().toString());
        field(R.string.binding_custom_event_title_hint).setText("Roadmap sync (moved)");
        tapText(Host.top().getString(R.string.universal_save));
        // The update is a PUT to the item's oid path.
        assertTrue(state(), Host.settleUntil(() -> requested("PUT /v3_my_schedule_update_item_url/" + item.getOid()), 10_000));
        assertTrue(state(), schedule.received("ada-attendee").contains("Roadmap sync (moved) updated"));
        assertTrue(screen().toString(), Host.settleUntil(() -> Host.top() instanceof DetailActivity && screen().contains("Roadmap sync (moved)"), 5000));

        tapMenu(R.string.universal_delete);
        assertTrue(state(), Host.settleUntil(() -> requested("DELETE /v3_my_schedule_delete_item_url/" + item.getOid()), 10_000));
        assertTrue(state(), schedule.received("ada-attendee").contains("Roadmap sync (moved) deleted"));
        // After the delete, the item is gone from the local store as well as from the server
        // history.
        assertNull(SyncObject.findFirstByOid(ScheduleItem.class, item.getOid()));
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof ScheduleActivity);
        assertTrue(screen().toString(), Host.settleUntil(() -> !screen().contains("Roadmap sync (moved)"), 5000));
    }

    /** Where the event has no appointments, the same form blocks off time (no invitees). */
    @Test
    public void blockingOffTimeSavesAnItemWithoutInvitees() throws Exception {
        // In mode none the form blocks off time: a different title and no invitee row.
        openEvent(server, "none");
        openNewAppointmentForm();
        assertEquals(Host.top().getString(R.string.schedule_block_off_time), Host.top().getTitle().toString());
        assertFalse(screen().toString(), screen().contains(Host.top().getString(R.string.schedule_item_form_no_invitees)));
        field(R.string.binding_custom_event_title_hint).setText("Focus time");
        tapText(Host.top().getString(R.string.universal_create));
        assertTrue(state(), Host.settleUntil(() -> schedule.received("ada-attendee").contains("Focus time added"), 10_000));
        // The toast confirms the block-off save.
        assertEquals(Host.top().getString(R.string.schedule_create_block_off_time_toast), ShadowToast.getTextOfLatestToast());
    }

    /** Jobs 3-4: the pending invitation is counted and listed; it is accepted from the list and declined from its detail. */
    @Test
    public void whileAnInvitationIsPendingItIsCountedListedThenAcceptedAndDeclined() throws Exception {
        openEvent(server, "native");
        tapText("Me");
        // The Me row reports one new item while the invitation is pending.
        assertTrue(meRow("Appointments"), Host.settleUntil(() -> meRow("Appointments").equals("Appointments, 1 new item"), 5000));
        Host.back();

        openAppointmentsTab();
        assertTrue(screen().toString(), Host.settleUntil(() -> screen().contains("Partnership catch-up"), 5000));
        assertFalse(screen().toString(), screen().contains("Vendor demo"));   // the one she declined
        // The list is taken before accepting so that the same list can be checked for the Accepted
        // label.
        RecyclerView list = view(R.id.recycler_list);
        tapText(Host.top().getString(R.string.binding_accept));
        assertTrue(state(), Host.settleUntil(() -> schedule.received("ada-attendee").contains("invitee ada-attendee ACCEPTED"), 10_000));
        // Accepting sends a PUT to the invitee entry of that invitation.
        assertTrue(state(), requested("PUT /v3_my_schedule_add_invitee_url/SI-APPT/schedule_item_invitees/INV-2"));
        assertTrue(visibleTexts(list).toString(), Host.settleUntil(() -> visibleTexts(list).contains(Host.top().getString(R.string.universal_accepted)), 5000));

        tapAround(list, "Partnership catch-up");
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof DetailActivity);
        assertTrue(screen().toString(), screen().containsAll(List.of("Partnership catch-up", "Jordan Blake", "Ada Attendee",
                Host.top().getString(R.string.universal_accepted))));
        tapText(Host.top().getString(R.string.binding_decline));
        assertTrue(state(), Host.settleUntil(() -> schedule.received("ada-attendee").contains("invitee ada-attendee DECLINED"), 10_000));
        assertTrue(screen().toString(), Host.settleUntil(() -> screen().contains(Host.top().getString(R.string.universal_declined)), 5000));
        // The decline is checked in the local model too.
        assertEquals(ScheduleItemInvitee.State.DECLINED, ScheduleItemInvitee.findInvitee("SI-APPT", "ada-attendee").getState());

        Host.back();
        // Once declined, the invitation leaves the Appointments list.
        assertTrue(screen().toString(), Host.settleUntil(() -> !screen().contains("Partnership catch-up"), 5000));
        Host.back();
        tapText("Me");
        // With nothing pending, the row's description drops its count.
        assertEquals("Appointments", meRow("Appointments"));
    }

    // ---- Rules -----------------------------------------------------------------------------------------------

    /** The form refuses a save without a title, and an end before the start moves the start there. */
    @Test
    public void theFormRefusesAMissingTitleAndAnEndBeforeTheStart() throws Exception {
        openEvent(server, "native");
        openNewAppointmentForm();
        field(R.string.binding_custom_event_title_hint).setText("");   // the form suggests one
        tapText(Host.top().getString(R.string.universal_create));
        // Without a title the form only shows a toast: it stays open and posts nothing.
        assertEquals(Host.top().getString(R.string.schedule_new_schedule_item_activity_title_missing_alert_message), ShadowToast.getTextOfLatestToast());
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof EditCustomScheduleItemActivity);
        assertFalse(requested("POST /v3_my_schedule_add_item_url"));

        // The dates as shown: start date, start time, end date, end time (after the End label).
        List<String> before = times();
        // before.get(2) is the end date; passing true makes the reduce keep the last view showing
        // it, which is the end's view even when start and end show the same day. Moving it two
        // days back puts the end before the start.
        moveDate(before.get(2), true, -2);
        List<String> after = times();
        // the start took the picked moment (its day, the end's time), and the end follows it by an hour
        assertFalse(before + " " + after, after.get(0).equals(before.get(0)));
        // The new start time must equal the old end time.
        assertEquals(before + " " + after, before.get(3), after.get(1));
        assertFalse(before + " " + after, after.get(3).equals(before.get(3)));
    }

    /** The start and end texts of the form, read after their labels. */
    private static List<String> times() {
        List<String> texts = screen();
        int start = texts.indexOf(Host.top().getString(R.string.binding_custom_event_start_label));
        int end = texts.indexOf(Host.top().getString(R.string.binding_custom_event_end_label));
        // The layout must be start label, date, time, then the end label: a start label at index 4
        // requires the end label at 7 and returns the texts at 5, 6, 8 and 9.
        assertTrue(texts.toString(), start >= 0 && end == start + 3);
        return List.of(texts.get(start + 1), texts.get(start + 2), texts.get(end + 1), texts.get(end + 2));
    }

    /** Moves the start or end date (the view showing that day) by some days, in its date picker. */
    private static void moveDate(String shown, boolean end, int days) throws InterruptedException {
        List<View> all = new ArrayList<>();
        collect(Host.top().getWindow().getDecorView(), all);
        all.stream().filter(v -> v instanceof android.widget.TextView && shown.contentEquals(((android.widget.TextView) v).getText()))
                .reduce((first, second) -> end ? second : first).get().performClick();
        Host.settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        android.widget.DatePicker date = picker.getDatePicker();
        // Calendar months count from zero, as DatePicker's do, so values pass straight through;
        // add carries across month ends, e.g. January 31 plus 1 gives February 1.
        java.util.Calendar day = new java.util.GregorianCalendar(date.getYear(), date.getMonth(), date.getDayOfMonth());
        day.add(java.util.Calendar.DAY_OF_MONTH, days);
        picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        // The positive button commits the chosen date to the form.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /** The picker takes at most nine invitees: the ninth says so and locks the search. */
    @Test
    public void thePickerTakesAtMostNineInvitees() throws Exception {
        openEvent(server, "native");
        openNewAppointmentForm();
        List<String> guests = new ArrayList<>();
        // %03d pads the number: "Guest Visitor 001" through "Guest Visitor 009".
        for (int i = 1; i <= 9; i++) {
            guests.add(String.format("Guest Visitor %03d", i));
        }
        pickInvitees(guests);
        assertEquals(Host.top().getString(R.string.attendee_picker_max_recipients_message), ShadowToast.getTextOfLatestToast());
        // TYPE_NULL means the search field no longer accepts typing.
        assertEquals(android.text.InputType.TYPE_NULL, ((EditText) view(R.id.search_field)).getInputType());
        Host.back();
        // The form shows the first invitee's name and the count of the rest: nine invitees give
        // "+8".
        assertTrue(screen().toString(), screen().contains("Guest Visitor 001, +8"));
    }
}
