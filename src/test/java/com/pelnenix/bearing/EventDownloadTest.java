/*
 * Robolectric tests for downloading an event from the directory, opening it again, cancelling a
 * download, deleting it and recovering from a server error. They drive the app through Host
 * (launch, top, back, settle, settleUntil) and AppLauncher.findByText. Results are checked in
 * three places: the activity on top, the StandInServer request log, and app state such as the
 * selected event oid, the event's downloaded flag and files on disk. openEvent is the shared entry
 * other tests start from: launch the directory, tap a card by its text, wait for
 * EventGuideController. startServer clears server.broken and slowMs, which tests set to force
 * failing routes and slow downloads.
 */
package com.pelnenix.bearing;

import static com.pelnenix.bearing.AppLauncher.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import java.io.File;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubserver.StandInServer;
import stubserver.SyncRoutes;

/** Downloading, opening and removing an event, from the directory, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class EventDownloadTest {
    /**
     * Set before every test; tests read its log and set broken and slowMs on it.
     */
    private StandInServer server;

    /** Before the app is made, so the URLs it builds as it starts (core analytics) point at the stand-in server. */
    @BeforeClass
    public static void startServerBeforeTheApp() throws Exception {
        StandInServer.start(0);
    }

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        // Each test starts with no failing routes and no added delay.
        server.broken.clear();
        server.slowMs = 0;
    }

    static List<String> screen() {
        // Host.top() is whichever activity is in front, so the texts follow navigation into the
        // guide and back.
        return visibleTexts(Host.top().getWindow().getDecorView());
    }

    static void tapText(String text) throws InterruptedException {
        View view = AppLauncher.findByText(Host.top().getWindow().getDecorView(), text);
        // Null while the list is still rendering: wait up to 10 seconds and search again; a text
        // still missing after that ends the test at performClick.
        if (view == null) {   // a list may still load
            Host.settleUntil(() -> AppLauncher.findByText(Host.top().getWindow().getDecorView(), text) != null, 10_000);
            view = AppLauncher.findByText(Host.top().getWindow().getDecorView(), text);
        }
        view.performClick();
        Host.settle();
    }

    /** From the start: the directory, tap the event's card, wait for its guide. Other tests begin here too. */
    public static Activity openEvent(String name) throws InterruptedException {
        Host.launch(EventDirectoryController.class);
        tapText(name);
        // 30 seconds leaves room for the package download that precedes the guide.
        Host.settleUntil(() -> Host.top() instanceof EventGuideController, 30_000);
        return Host.top();
    }

    @Test
    public void downloadingAPublicEventOpensItsGuide() throws Exception {
        Activity guide = openEvent("Cloud Summit");
        assertTrue(guide instanceof EventGuideController);
        // EV-SUMMIT is the oid the card for Cloud Summit selects.
        assertEquals("EV-SUMMIT", Event.getSelectedEventOid());
        assertTrue(screen().containsAll(List.of("Cloud Summit", "Happening now", "Home", "More", "Me")));
        // The exact request line shows the event package was fetched.
        assertTrue(server.log.contains("GET /packages/EV-SUMMIT/database.zip"));
    }

    private static View card(String name) {
        View view = AppLauncher.findByText(Host.top().getWindow().getDecorView(), name);
        // Climbs from the matched text to the direct child of the RecyclerView, the card's row
        // root, so its action buttons can be found by id.
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static boolean shows(View card, int id) {
        View action = card.findViewById(id);
        // A missing view and a hidden one both count as not shown.
        return action != null && action.getVisibility() == View.VISIBLE;
    }

    private static File downloads(String oid) {
        // The per-oid folder under the cache directory, checked to prove a cancelled download
        // leaves nothing behind.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "event-downloads/" + oid);
    }

    @Test
    public void aDownloadedEventOpensAgainWithoutDownloading() throws Exception {
        openEvent("Cloud Summit");
        Host.back();
        assertTrue(Host.top() instanceof EventDirectoryController);
        Host.settle();
        // After the first download the card offers open instead of download.
        assertTrue(shows(card("Cloud Summit"), R.id.event_action_open));
        // Only requests logged after this index are checked, through skip(requests).
        int requests = server.log.size();
        tapText("Cloud Summit");
        assertTrue(Host.settleUntil(() -> Host.top() instanceof EventGuideController, 20_000));
        assertTrue(server.log.stream().skip(requests).noneMatch(r -> r.contains("/packages/")));
    }

    @Test
    public void aLockedEventAsksForItsCodeAndThenSyncs() throws Exception {
        // Changes the venue on the server side only; seeing it in the app later proves a sync ran.
        SyncRoutes.of(server).changeEvent("EV-PARTNER", "venue", "Palacio de Congresos");   // what only a sync brings
        Host.launch(EventDirectoryController.class);
        tapText("Partner Conference");
        // Tapping a locked event opens a dialog asking for its access code.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.check_event_access_code);
        code.setText("WRONG");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        // A wrong code leaves an error on the field and keeps the directory on top.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.check_event_access_error), String.valueOf(code.getError()));
        assertTrue(Host.top() instanceof EventDirectoryController);

        code.setText("PARTNER");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.settleUntil(() -> Host.top() instanceof EventGuideController, 30_000));
        assertEquals("EV-PARTNER", Event.getSelectedEventOid());
        // The code travels as the short_code query parameter.
        assertTrue(server.log.contains("GET /api/client/v2/event_directory/EV-PARTNER?short_code=PARTNER"));
        // The device was given the code: the event's sync gets its record without the code
        assertTrue(Host.settleUntil(() -> "Palacio de Congresos".equals(Event.getSelectedEvent().getVenue()), 30_000));
        // Restores the SyncRoutes changes so other tests see the event as seeded.
        SyncRoutes.of(server).reset();
    }

    @Test
    public void cancellingADownloadStopsItAndLeavesNothing() throws Exception {
        // A 20 ms delay slows the package download enough that it is still running when cancel is
        // tapped.
        server.slowMs = 20;
        Host.launch(EventDirectoryController.class);
        tapText("Cloud Summit");
        // Waits for the package request so the cancel lands mid-download.
        assertTrue(Host.settleUntil(() -> server.log.contains("GET /packages/EV-SUMMIT/database.zip"), 20_000));
        Host.top().findViewById(R.id.cancel_download).performClick();
        // Lets the cancellation's cleanup finish before the checks.
        Host.settle(3000);
        assertTrue(Host.top() instanceof EventDirectoryController);
        assertTrue(shows(card("Cloud Summit"), R.id.event_action_download));
        assertFalse(downloads("EV-SUMMIT").exists());
        // The event record must not be marked downloaded after a cancel.
        assertFalse(SyncObject.findFirstByOid(Event.class, "EV-SUMMIT").isDownloaded());
    }

    @Test
    public void aDeletedEventLeavesTheDevice() throws Exception {
        openEvent("Cloud Summit");
        Host.back();
        // The card's delete action asks for confirmation; the positive button confirms it.
        card("Cloud Summit").findViewById(R.id.action_delete).performClick();
        Host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(3000);
        assertTrue(shows(card("Cloud Summit"), R.id.event_action_download));
        // The event's database file must be gone from its full path.
        assertFalse(new File(DatabaseHelper.getEventDBFullPathForOid("EV-SUMMIT")).exists());
    }

    @Test
    public void aServerErrorMidDownloadShowsTheErrorAndReturns() throws Exception {
        // Package requests now fail, so the download stops with an error.
        server.broken.add("packages");
        Host.launch(EventDirectoryController.class);
        tapText("Cloud Summit");
        Host.settle(5000);
        // The error dialog; its positive button returns to the directory with the card still
        // offering download.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertTrue(Host.top() instanceof EventDirectoryController);
        assertTrue(shows(card("Cloud Summit"), R.id.event_action_download));
    }
}
