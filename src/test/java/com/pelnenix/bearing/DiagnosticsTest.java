/*
 * Robolectric tests for the hidden diagnostic tools. A short tap on the middle of an opened
 * event's toolbar, followed by a hold of more than five seconds, opens DebugActivity with its list
 * of tools. The tests check which rows the list model builds for each environment and role, then
 * open tools and check their effect through the app's own stores: preferences, event features,
 * sync log files and the crash report file, as well as the server's request log. The sync client
 * and SyncLogger's per-event loggers live for the whole process, so start() and stop() reset them
 * around every test to keep one test's syncs out of the next.
 */
package com.pelnenix.bearing;

import static android.os.Looper.getMainLooper;
import static com.pelnenix.bearing.EventDownloadTest.screen;
import static com.pelnenix.bearing.EventDownloadTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import androidx.appcompat.app.AlertDialog;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.DebugApplicationSettings;
import com.pelnenix.bearing.client.debug.DebugActivity;
import com.pelnenix.bearing.client.debug.list.DiagnosticToolsListModel;
import com.pelnenix.bearing.client.debug.util.SyncLogger;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.guide.util.GuideHelper;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CrashReporter;
import com.pelnenix.view.util.WindowUtilKt;
import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StandInServer;

/** The diagnostic tools: the hidden toolbar gesture of an opened event opens nx://debug and its tools. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class DiagnosticsTest {
    /**
     * Set again in start(), which also clears the failures and delay set on it; count() reads its
     * request log.
     */
    private StandInServer server;

    /** Before the app is made, so the URLs it builds as it starts (core analytics) point at the stand-in server. */
    @BeforeClass
    public static void startServerBeforeTheApp() throws Exception {
        // The returned server is not kept; each test takes the one it uses from start().
        StandInServer.start(0);
    }

    @Before
    public void start() throws Exception {
        server = StandInServer.start(0);
        // Clears any broken routes and any delay in case the returned server still holds them from
        // an earlier test.
        server.broken.clear();
        server.slowMs = 0;
        // the sync client is a process-wide singleton: a round left running by an earlier test is stopped
        SynchronizationClient.getInstance().stopSync();
        // SyncLogger keeps one logger per event for the process, with the directory of the app's data dir; each
        // test here has a new data dir
        java.lang.reflect.Field loggers = SyncLogger.class.getDeclaredField("loggers");
        loggers.setAccessible(true);
        ((java.util.Map<?, ?>) loggers.get(null)).clear();
    }

    @After
    public void stop() {
        // Leaves no sync running into the next test.
        SynchronizationClient.getInstance().stopSync();
    }

    private static void touch(View view, int action) {
        // The down time and event time are both now, and meta state 0 means no modifier keys.
        long now = SystemClock.uptimeMillis();
        // the middle of the toolbar (its title), away from the drawer button and the menu
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }

    /** Opens the event, then on its toolbar: a short tap, then a tap held for over five seconds. */
    private static Activity openTools() throws InterruptedException {
        return gesture(EventDownloadTest.openEvent("Cloud Summit"));
    }

    private static Activity gesture(Activity guide) throws InterruptedException {
        // The message names the activity the gesture was tried on when it is not the event guide.
        assertTrue(String.valueOf(guide), guide instanceof EventGuideController);
        View toolbar = guide.findViewById(R.id.toolbar);
        // A short tap (down and up) comes first, then a press that is held.
        touch(toolbar, MotionEvent.ACTION_DOWN);
        touch(toolbar, MotionEvent.ACTION_UP);
        touch(toolbar, MotionEvent.ACTION_DOWN);
        // the app times the hold with System.currentTimeMillis, the real clock here
        Thread.sleep(5200);
        touch(toolbar, MotionEvent.ACTION_UP);
        // Waits up to 10,000 ms for the tools list to open, then fails showing whichever activity
        // is on top.
        Host.settleUntil(() -> Host.top() instanceof DebugActivity, 10_000);
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof DebugActivity);
        return Host.top();
    }

    /** Taps a row of the tools list and waits for its tool. */
    private static void openTool(String row) throws InterruptedException {
        // The list activity is kept so the wait can tell when a different DebugActivity has opened
        // on top of it.
        Activity list = Host.top();
        tapText(row);
        Host.settleUntil(() -> Host.top() != list && Host.top() instanceof DebugActivity, 10_000);
        assertTrue(row, Host.top() != list);
    }

    /**
     * Collects matching views in preorder, the root included, so the first match is the one
     * highest and earliest in the tree.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static CheckBox checkBox(String text) {
        for (CheckBox box : views(Host.top().getWindow().getDecorView(), CheckBox.class)) {
            // A prefix match lets a box whose text adds detail after its name (a feature key, say)
            // be found by the name alone.
            if (box.getText().toString().startsWith(text)) {
                return box;
            }
        }
        throw new AssertionError("no check box " + text + " in " + screen());
    }

    private static List<String> titles(DiagnosticToolsListModel model) {
        List<String> titles = new ArrayList<>();
        // Items without a title are left out of the list that is compared.
        for (DiagnosticToolsListModel.DiagnosticToolsListItem item : model) {
            if (item.getTitle() != null) {
                titles.add(item.getTitle());
            }
        }
        return titles;
    }

    @Test
    public void theGestureListsTheToolsForTheEnvironmentAndRoleAndTheListActs() throws Exception {
        // In the development build the screen shows every section of the list.
        openTools();
        // a development build: every section, and no crash so far
        assertTrue(screen().toString(), screen().containsAll(List.of("App info", "Version", "1.0.0", "Event info",
                "Content mode", "No crash report available", "Date and time", "System time", "Admin tools",
                "Download the event database again", "Query database", "Push notifications",
                "Enable screenshots on secure screens", "Feature flags", "Event features", "Debug additions", "Sync",
                "Crash the app", "Manage game settings", "Additional tools", "Network state and data center", "Other",
                "Image cropper")));

        // other builds and roles: the list model the screen shows
        Context context = RuntimeEnvironment.getApplication();
        List<String> admin = List.of("Admin tools", "Query database", "Push notifications");
        List<String> flags = List.of("Feature flags", "Event features");
        List<String> debug = List.of("Debug additions", "Sync", "Crash the app", "Manage game settings", "Additional tools");

        // The same model is built directly for other settings: with false as the second argument
        // these are the user lists, with true the admin lists, for the named environments.
        List<String> qaUser = titles(new DiagnosticToolsListModel(context, false, "qa"));
        // A user on QA gets only the general rows: no event info, admin tools, sync or image
        // cropper.
        assertFalse(qaUser.contains("Event info") || qaUser.contains("Admin tools") || qaUser.contains("Sync")
                || qaUser.contains("Image cropper"));
        assertTrue(qaUser.containsAll(List.of("App info", "Version", "Date and time")));

        List<String> qaAdmin = titles(new DiagnosticToolsListModel(context, true, "qa"));
        assertTrue(qaAdmin.containsAll(admin) && qaAdmin.containsAll(flags) && qaAdmin.containsAll(debug));
        assertTrue(qaAdmin.containsAll(List.of("Event info", "Image cropper")));

        // Production admins keep the admin tools but get no flag, event-feature, sync, event-info
        // or cropper rows.
        List<String> productionAdmin = titles(new DiagnosticToolsListModel(context, true, "production"));
        assertTrue(productionAdmin.containsAll(admin));
        assertFalse(productionAdmin.contains("Feature flags") || productionAdmin.contains("Event features")
                || productionAdmin.contains("Sync") || productionAdmin.contains("Event info")
                || productionAdmin.contains("Image cropper"));

        List<String> productionUser = titles(new DiagnosticToolsListModel(context, false, "production"));
        assertFalse(productionUser.contains("Admin tools"));


        // the custom "today" of GuideHelper.getToday
        tapText("System time");
        // The System time row opens a dialog with a date picker and a time picker, and a positive
        // button that saves the custom time.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.diagnostic_tools_date_picker)).updateDate(2030, Calendar.JANUARY, 2);
        ((TimePicker) dialog.findViewById(R.id.diagnostic_tools_time_picker)).setHour(10);
        ((TimePicker) dialog.findViewById(R.id.diagnostic_tools_time_picker)).setMinute(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        TimeZone zone = Event.getSelectedEventTimeZone();
        // GuideHelper.getToday, taken in the selected event's time zone, returns the saved custom
        // moment down to the minute.
        Calendar today = GuideHelper.getToday(zone);
        assertEquals(List.of(2030, Calendar.JANUARY, 2, 10, 30), List.of(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE)));
        // After saving, the row shows "Custom time: " with the chosen time in place of "System
        // time".
        String custom = screen().stream().filter(t -> t.startsWith("Custom time: ")).findFirst().orElse(null);
        assertNotNull(screen().toString(), custom);
        assertTrue(custom, custom.contains("2030"));
        tapText(custom);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.settle();
        assertTrue(screen().contains("System time"));
        assertEquals(null, PreferencesHelper.getUsingCustomTime(Event.getSelectedEventOid()));

        // screenshots on secure screens: the row offers the other setting, and secure screens follow it
        tapText("Enable screenshots on secure screens");
        assertTrue(screen().contains("Disable screenshots on secure screens"));
        // preventScreenShots applies the current setting: with screenshots enabled it leaves
        // FLAG_SECURE clear, and after switching back it sets it.
        WindowUtilKt.preventScreenShots(Host.top().getWindow());
        assertEquals(0, Host.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        tapText("Disable screenshots on secure screens");
        assertTrue(screen().contains("Enable screenshots on secure screens"));
        WindowUtilKt.preventScreenShots(Host.top().getWindow());
        assertTrue((Host.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // a crash left a report: it can be sent, and is gone once sent
        File report = CrashReporter.getInstance().getCrashReportFile();
        // A report file written directly stands for a crash left by an earlier run.
        try (FileWriter writer = new FileWriter(report)) {
            writer.write("java.lang.IllegalStateException: boom\n");
        }
        // Leaving and making the gesture again builds the tools list afresh, and the new list sees
        // the report.
        Host.back();
        gesture(Host.top());
        assertFalse(screen().contains("No crash report available"));
        tapText("Send crash report");
        // Sending the report deletes its file, and the row goes back to saying there is none.
        assertFalse(report.exists());
        assertTrue(screen().contains("No crash report available"));
    }

    @Test
    public void theInformationToolsShowAndChangeTheirData() throws Exception {
        openTools();

        openTool("Query database");
        // The query tool's first text field takes the SQL.
        EditText query = views(Host.top().getWindow().getDecorView(), EditText.class).get(0);
        query.setText("SELECT name FROM activities WHERE oid = 'ACT-ROADMAP'");
        tapText("Run query");
        // Results come back as one text: the column header, one line per row, then the row count
        // in parentheses.
        assertTrue(screen().toString(), screen().contains("name\nCloud Platform Roadmap\n(1 rows)"));
        Host.back();

        openTool("Push notifications");
        // The push tool shows the device id stored in the preferences.
        assertTrue(screen().contains(PreferencesHelper.getDeviceId()));
        Host.back();

        openTool("Additional tools");
        assertTrue(screen().toString(), screen().contains("Selected event: EV-SUMMIT"));
        Host.back();

        openTool("Manage game settings");
        assertTrue(screen().toString(), screen().contains("Game feature: true"));
        Host.back();

        openTool("Event features");
        // The event starts with the GIF feature off, and its check box in the event-features tool
        // turns it on.
        assertFalse(Event.getSelectedEvent().featureEnabled(Event.Feature.GIF));
        checkBox("gif").performClick();
        Host.settle();
        assertTrue(Event.getSelectedEvent().featureEnabled(Event.Feature.GIF));
        // The change is also written to the stored event row, not only to the selected event.
        assertTrue(SyncObject.findFirstByOid(Event.class, "EV-SUMMIT").featureEnabled(Event.Feature.GIF));
        Host.back();

        openTool("Image cropper");
        tapText("Crop 16:9");
        // Cropping runs in the background, so the test waits up to 10 s for the size line to
        // appear.
        Host.settleUntil(() -> screen().stream().anyMatch(t -> t.startsWith("Cropped image: ")), 10_000);
        String size = screen().stream().filter(t -> t.startsWith("Cropped image: ")).findFirst().orElse("");
        // The line reads "Cropped image: W × H px"; the prefix and unit are stripped, then it is
        // split on " × ".
        String[] wh = size.replace("Cropped image: ", "").replace(" px", "").split(" × ");
        int width = Integer.parseInt(wh[0]);
        int height = Integer.parseInt(wh[1]);
        // 16:9 means width × 9 = height × 16; for 1600 × 900 both sides are 14,400, and a gap of
        // up to 16 (one pixel of height) allows for rounding.
        assertTrue(size, width > 0 && Math.abs(width * 9 - height * 16) <= 16);
        File[] crops = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image_cropper").listFiles();
        // Exactly one cropped file is left in the cache's image_cropper folder.
        assertEquals(1, crops.length);
    }

    @Test
    public void aFeatureFlagOverrideWinsOnlyWhileOverridingIsOn() throws Exception {
        openTools();
        // The value from the app's configuration, before any override.
        boolean configured = ApplicationSettings.isConfiguredFeatureEnabled("live_qa");
        openTool("Feature flags");
        CheckBox flag = checkBox("live_qa");
        // Makes the box show the opposite of the configured value, so an override that wins is
        // visible as a change.
        if (flag.isChecked() != !configured) {
            flag.performClick();
        }
        tapText("Save");
        // not overriding yet: the configured value holds
        assertEquals(configured, ApplicationSettings.isFeatureEnabled("live_qa"));

        checkBox("Override feature flags").performClick();
        tapText("Save");
        assertEquals(!configured, ApplicationSettings.isFeatureEnabled("live_qa"));
        assertTrue(DebugApplicationSettings.SHARED_PREFERENCES.getBoolean("overrideFlags", false));
        // The configured value is passed as the default so that a missing key fails the check, and
        // the stored value has to be the opposite.
        assertEquals(!configured, DebugApplicationSettings.SHARED_PREFERENCES.getBoolean("live_qa", configured));

        checkBox("Override feature flags").performClick();
        tapText("Save");
        // Turning overriding off again restores the configured value, even though the saved flag
        // is still stored.
        assertEquals(configured, ApplicationSettings.isFeatureEnabled("live_qa"));
    }

    @Test
    public void syncLogsKeepTheLastFiveOfTheEvent() throws Exception {
        openTools();
        openTool("Sync");
        assertTrue(screen().contains("No sync logs yet"));
        // Turns sync logging on for the selected event and stores the choice in its preferences.
        checkBox("Log each sync").performClick();
        assertTrue(PreferencesHelper.isSyncLoggingEnabled("EV-SUMMIT"));

        // five older logs are there already
        File dir = new File(RuntimeEnvironment.getApplication().getDir("sync_logs", Context.MODE_PRIVATE), "EV-SUMMIT");
        // Five older logs, sync.log.1 to sync.log.5, fill the folder to its limit before the next
        // sync.
        for (int i = 1; i <= 5; i++) {
            try (FileWriter writer = new FileWriter(new File(dir, "sync.log." + i))) {
                writer.write("{\"start\": " + i + ", \"end\": " + (i + 1) + ", \"duration\": 1}");
            }
        }
        // back in the guide the event syncs again, and that sync is logged
        Host.back();
        Host.back();
        assertTrue(Host.top() instanceof EventGuideController);
        // Keeping only the last five means the oldest, sync.log.1, is deleted when the new sync is
        // logged.
        boolean logged = Host.settleUntil(() -> !new File(dir, "sync.log.1").exists(), 20_000);
        if (!logged) {
            // If no sync was logged within 20 s, the main looper is moved on 61 s to bring a
            // delayed sync round due, then the wait starts again.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
            logged = Host.settleUntil(() -> !new File(dir, "sync.log.1").exists(), 30_000);
        }
        assertTrue(List.of(dir.list()).toString(), logged);
        Host.settleUntil(() -> {
            // A new log's name is longer than "sync.log.9", which tells it apart from the numbered
            // files; the wait ends once there is exactly one and it has been written to.
            File[] logs = dir.listFiles((d, name) -> name.length() > "sync.log.9".length());
            return logs.length == 1 && logs[0].length() > 0;
        }, 30_000);
        // Five files are left: the new log plus sync.log.2 to sync.log.5.
        assertEquals(5, dir.list().length);

        String newest = dir.listFiles((d, name) -> name.length() > "sync.log.9".length())[0].getName();
        // The tools list is opened again so the Sync tool reads the files as they are now.
        gesture(Host.top());
        openTool("Sync");
        List<String> texts = screen();
        String logs = texts.stream().filter(t -> t.startsWith("Sync log: ")).findFirst().orElse("");
        // newest first: the sync just logged, then the older ones down to sync.log.2
        assertTrue(texts.toString(), logs.startsWith("Sync log: " + newest + "\n"));
        assertTrue(logs, logs.indexOf("Duration: ") > 0);
        assertTrue(logs, logs.indexOf("Sync log: sync.log.5") < logs.indexOf("Sync log: sync.log.2"));
        assertFalse(logs, logs.contains("Sync log: sync.log.1\n"));
    }

    @Test
    public void theBigSyncDownloadsTheEventDatabaseAgain() throws Exception {
        openTools();
        // The download count is taken before the tap, so the check is one more than that count,
        // whatever earlier steps did.
        int downloads = count("GET /packages/EV-SUMMIT/database.zip");
        tapText("Download the event database again");
        // Waits up to 30 s for the big sync to end; a sync still running after that fails the
        // test.
        assertTrue(Host.settleUntil(() -> !SynchronizationClient.getInstance().isBigSyncing(), 30_000));
        assertEquals(downloads + 1, count("GET /packages/EV-SUMMIT/database.zip"));
        assertTrue(screen().contains("Download the event database again"));
    }

    private int count(String request) {
        // Counts prefix matches while holding the log's monitor, as requested() does in
        // DetailTest.
        synchronized (server.log) {
            return (int) server.log.stream().filter(r -> r.startsWith(request)).count();
        }
    }
}
