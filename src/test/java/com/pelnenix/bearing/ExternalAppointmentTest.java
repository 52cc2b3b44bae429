package com.pelnenix.bearing;

import static com.pelnenix.bearing.EventDownloadTest.screen;
import static com.pelnenix.bearing.ScheduleTest.openSchedule;
import static com.pelnenix.bearing.ScheduleTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import com.google.android.material.tabs.TabLayout;
import com.pelnenix.bearing.client.eventguide.myschedule.EditScheduleItemIntentBuilder;
import com.pelnenix.bearing.client.eventguide.schedule.ExternalAppointmentWebViewActivity;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import stubserver.StandInServer;

/** The external appointment form (the event's appointment_mode "external"), from My Schedule and for an invitation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = ExternalAppointmentTest.PostingWebView.class)
// The app's data outlives a test here: the new-appointment button shows only beside an invitation, so the test that
// declines (removes) the seeded invitation runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExternalAppointmentTest {
    /**
     * Handle from start; tests read its log and add to broken.
     */
    private StandInServer server;
    /**
     * Read in start and handed back in stop, so the event's mode is restored after each test.
     */
    private String appointmentMode;

    /** Robolectric's web view keeps no posted page: this one remembers what it was asked to post. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Null until the form page is posted; formShown waits on it.
         */
        String postedUrl;
        byte[] postedBody;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedBody = postData;
        }
    }

    /** Before the app is made, so the URLs it builds as it starts (core analytics) point at the stand-in server. */
    @BeforeClass
    public static void startServerBeforeTheApp() throws Exception {
        StandInServer.start(0);
    }

    @Before
    public void start() throws Exception {
        // Running with -Dapp.log=true sends Robolectric's log to standard output.
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        server = StandInServer.start(0);
        server.broken.clear();
        // Kept before the test opens the event in external mode.
        appointmentMode = ScheduleTest.eventDetail(server, "appointment_mode");
        ScheduleTest.firstStart();
    }

    @After
    public void stop() {
        // Runs after every test, whatever it changed.
        AppointmentTest.stopSyncAndRestore(server, appointmentMode);
    }

    private static PostingWebView web(ExternalAppointmentWebViewActivity form) {
        // Shadow.extract yields the PostingWebView shadow because @Config registers it for
        // WebView.
        return Shadow.extract(findWebView(form.getWindow().getDecorView()));
    }

    /**
     * Depth-first search that returns the first WebView under the view, or null if there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the form screen on top has posted its form (its server request done). */
    private ExternalAppointmentWebViewActivity formShown() throws InterruptedException {
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof ExternalAppointmentWebViewActivity);
        ExternalAppointmentWebViewActivity form = (ExternalAppointmentWebViewActivity) Host.top();
        // postedUrl stays null until the app posts the form, which comes after its server request.
        assertTrue(server.log.toString(), Host.settleUntil(() -> web(form).postedUrl != null, 10_000));
        return form;
    }

    /** The page navigates to url (the form's answer); the screen closes and gives its result code. */
    private static int answer(ExternalAppointmentWebViewActivity form, String url) throws InterruptedException {
        WebView webView = findWebView(form.getWindow().getDecorView());
        // Calls the client's override hook as the WebView would on navigation; true means the app
        // took the URL itself instead of loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        // The form finishing brings another activity to the top.
        assertTrue(Host.settleUntil(() -> Host.top() != form, 5000));
        // The result code the form set before finishing.
        return shadowOf(form).getResultCode();
    }

    private long requests(String prefix) {
        // Holds the log's monitor while streaming it, so the count is taken under the same lock as
        // any code synchronizing on that list.
        synchronized (server.log) {
            return server.log.stream().filter(r -> r.startsWith(prefix)).count();
        }
    }

    /** Opens the external form for the item, as its edit would, over the screen on top. */
    private ExternalAppointmentWebViewActivity openFormFor(String oid) throws InterruptedException {
        Activity top = Host.top();
        // Builds the intent an edit of the item sends; formShown then fails unless the external
        // form came on top.
        top.startActivity(EditScheduleItemIntentBuilder.newInstance(Event.getSelectedEvent()).scheduleItem(oid).build(top));
        Host.settle();
        return formShown();
    }

    /**
     * Sorts first by name, since 'N' comes before 'n', so the invitation its button depends on
     * still exists.
     */
    @Test
    public void aNewAppointmentPostsTheServersFormAndItsSaveClosesIt() throws Exception {
        AppointmentTest.openEvent(server, "external");
        openSchedule("My Schedule");
        ((TabLayout) view(R.id.schedule_tab_layout)).getTabAt(2).select();
        assertTrue(screen().toString(), Host.settleUntil(() -> view(R.id.list_floating_action_button).getVisibility() == View.VISIBLE, 5000));
        view(R.id.list_floating_action_button).performClick();
        Host.settle();
        ExternalAppointmentWebViewActivity form = formShown();
        // Exactly one form request, carrying the success URL scheme.
        assertTrue(server.log.toString(), requests("GET /v3_external_appointment/external_form?successUrl=nx") == 1);
        PostingWebView web = web(form);
        // The form is posted to the server's base URL plus /v3_external_appointment/form.
        assertEquals(server.baseUrl() + "/v3_external_appointment/form", web.postedUrl);

        assertTrue(new String(web.postedBody, StandardCharsets.UTF_8), new String(web.postedBody, StandardCharsets.UTF_8).contains("successUrl=nx%3A%2F%2Fdone%2Fsucceeded"));

        // The form's Save leads to the success URL the app gave.
        assertEquals(Activity.RESULT_OK, answer(form, "nx://done/succeeded?action=create"));
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof ScheduleActivity);

        // When the server cannot give the form, the screen closes again.
        server.broken.add("v3_external_appointment");
        // The count of form requests before the failing attempt; the wait below requires exactly
        // one more.
        long asked = requests("GET /v3_external_appointment/");
        view(R.id.list_floating_action_button).performClick();
        assertTrue(Host.settleUntil(() -> Host.top() instanceof ScheduleActivity
                && requests("GET /v3_external_appointment/") == asked + 1, 5000));
    }

    @Test
    public void anInvitationsFormAnswerAcceptsOrRemovesTheLocalItemAndCancelChangesNothing() throws Exception {
        AppointmentTest.openEvent(server, "external");
        // The signed-in user's ident, used to look up their invitee row.
        String ada = User.getInstance().getIdent();
        // The seeded invitation starts out pending.
        assertEquals(ScheduleItemInvitee.State.PENDING, ScheduleItemInvitee.findFirstByIdentAndScheduleItem(ada, "SI-APPT").getState());

        ExternalAppointmentWebViewActivity form = openFormFor("SI-APPT");
        assertTrue(server.log.toString(), requests("GET /v3_external_appointment/SI-APPT/external_form?") == 1);
        // The cancelled URL yields RESULT_CANCELED; the checks after it show the invitation and
        // item unchanged.
        assertEquals(Activity.RESULT_CANCELED, answer(form, "nx://done/cancelled"));
        Host.settle();
        assertEquals(ScheduleItemInvitee.State.PENDING, ScheduleItemInvitee.findFirstByIdentAndScheduleItem(ada, "SI-APPT").getState());
        assertNotNull(SyncObject.findFirstByOid(ScheduleItem.class, "SI-APPT"));

        form = openFormFor("SI-APPT");
        // An accept answer turns the invitee state to ACCEPTED.
        assertEquals(Activity.RESULT_OK, answer(form, "nx://done/succeeded?action=accept"));
        assertTrue(Host.settleUntil(() -> ScheduleItemInvitee.State.ACCEPTED
                == ScheduleItemInvitee.findFirstByIdentAndScheduleItem(ada, "SI-APPT").getState(), 5000));

        form = openFormFor("SI-APPT");
        // A decline answer removes the item, so the lookup by oid returns null.
        assertEquals(Activity.RESULT_OK, answer(form, "nx://done/succeeded?action=decline"));
        assertTrue(Host.settleUntil(() -> SyncObject.findFirstByOid(ScheduleItem.class, "SI-APPT") == null, 5000));
    }
}
