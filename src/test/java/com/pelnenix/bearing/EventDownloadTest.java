package com.pelnenix.bearing;

import static com.pelnenix.bearing.AppLauncher.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubserver.StandInServer;

/** Downloading, opening and removing an event, from the directory, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class EventDownloadTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
    }

    static List<String> screen() {
        return visibleTexts(Host.top().getWindow().getDecorView());
    }

    static void tapText(String text) throws InterruptedException {
        View view = AppLauncher.findByText(Host.top().getWindow().getDecorView(), text);
        view.performClick();
        Host.settle();
    }

    /** From the start: the directory, tap the event's card, wait for its guide. Other tests begin here too. */
    public static Activity openEvent(String name) throws InterruptedException {
        Host.launch(EventDirectoryController.class);
        tapText(name);
        Host.settleUntil(() -> Host.top() instanceof EventGuideController, 30_000);
        return Host.top();
    }

    @Test
    public void downloadingAPublicEventOpensItsGuide() throws Exception {
        Activity guide = openEvent("Cloud Summit");
        assertTrue(guide instanceof EventGuideController);
        assertEquals("EV-SUMMIT", Event.getSelectedEventOid());
        assertTrue(screen().containsAll(List.of("Cloud Summit", "Happening now", "Home", "More", "Me")));
        assertTrue(server.log.contains("GET /packages/EV-SUMMIT/database.zip"));
    }
}
