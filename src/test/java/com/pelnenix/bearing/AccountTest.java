/*
 * Robolectric tests that drive the app's sign-in flows through its screens. They cover logging in
 * from the directory drawer, the guide's login prompt and the secure-login prompt, and logging
 * out. They also cover profile editing, the data-center switch, token refresh and refusal, image
 * request headers and a wrong password. Each test starts a server and signs out first, and
 * `signedOut` runs again after each test. Helpers find views by id or visible text, tap them and
 * call `settle()` before any assertion. `requested` searches the server's request log to prove
 * that a call actually reached it.
 */
package com.pelnenix.bearing;

import static com.pelnenix.bearing.AppLauncher.visibleTexts;
import static com.pelnenix.bearing.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.LoginPromptFragment;
import com.pelnenix.bearing.client.account.SecureLoginPromptFragment;
import com.pelnenix.bearing.client.eventdirectory.controller.DataCenterSwitchDialog;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.event.BaseEventListFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.controller.AuthenticationController;
import com.pelnenix.bearing.client.global.controller.MyAccountController;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.util.ImageLoader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubserver.StandInServer;

/** Sign in, sign out and the account, against the stand-in server's sign-in service (accounts.json). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AccountTest {
    /**
     * The planner and attendee accounts. Their passwords are the ones passed to `submit` in the
     * tests.
     */
    private static final String PAT = "pat.planner@example.com";
    private static final String ADA = "ada.attendee@example.com";
    /**
     * A fresh server for each test.
     */
    private StandInServer server;

    /** Before the app is made, so the URLs it builds as it starts (core analytics) point at the stand-in server. */
    @BeforeClass
    public static void startServerBeforeTheApp() throws Exception {
        StandInServer.start(0);
    }

    @Before
    public void start() throws Exception {
        // The `app.log` system property sends the app's log output to standard out.
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        server = StandInServer.start(0);
        // Also runs before each test, so state left by an earlier test class cannot leak in.
        signedOut();
    }

    /** The app keeps its database, the user, the selected event and the data center in statics, which outlive a test. */
    @After
    public void signedOut() {
        // The criteria `"1 = 1"` matches every row, so every stored profile is deleted.
        for (UserProfile profile : SyncObject.findByCriteria(UserProfile.class, "1 = 1")) {
            profile.delete();
        }
        Event.setSelectedEvent((Event) null);
        HostProviderManager.appDatabaseMigrationOccurred();
        HostProviderManager.setCurrentDataCenter(null);
        User.getInstance().reload();
    }

    /** The account drawer, opened and laid out. */
    private static View drawer(EventDirectoryController directory) throws InterruptedException {
        ((DrawerLayout) directory.findViewById(R.id.drawer_layout)).openDrawer(androidx.core.view.GravityCompat.START, false);
        // Lets the drawer's queued work run before its views are read.
        settle();
        View account = directory.findViewById(R.id.my_account_container);
        // Given a fixed 600 by 1700 size, so its children have bounds before their texts are
        // collected.
        account.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1700, View.MeasureSpec.EXACTLY));
        account.layout(0, 0, 600, 1700);
        return account;
    }

    private static void tapAccountRow(EventDirectoryController directory, int title) throws InterruptedException {
        // Rows are built from the adapter, not taken from the list's children, so every entry is
        // checked however many the list has laid out.
        ListView list = drawer(directory).findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows are matched by the text of the title string resource.
            if (directory.getString(title).contentEquals(((TextView) row.findViewById(R.id.list_item_title)).getText())) {
                // Clicks the matching row, using its index as both position and id.
                list.performItemClick(row, i, i);
                settle();
                return;
            }
        }
        // Fails with the title that was looked for.
        throw new AssertionError("no account row " + directory.getString(title));
    }

    /** The screen on top, which the app has just opened. */
    private static <T extends Activity> T top(Class<T> type) {
        // The failure message is the top activity, so a failing test shows what actually opened.
        assertTrue(String.valueOf(Host.top()), type.isInstance(Host.top()));
        return type.cast(Host.top());
    }

    /** Fills in the login page on top and logs in. */
    private static AuthenticationController submit(String email, String password) throws InterruptedException {
        AuthenticationController page = top(AuthenticationController.class);
        ((EditText) page.findViewById(R.id.login_email)).setText(email);
        ((EditText) page.findViewById(R.id.login_password)).setText(password);
        // After the click, `settle` lets the login request and its results finish before the
        // caller asserts.
        page.findViewById(R.id.login_button).performClick();
        settle();
        return page;
    }

    private boolean requested(String request) {
        // The log is shared with the server's threads. The prefix match accepts anything after the
        // method and path.
        synchronized (server.log) {
            return server.log.stream().anyMatch(r -> r.startsWith(request));
        }
    }

    /** The drawer's "Log in": the data center comes first (data_center_switch is on in the app's settings), here the US. */
    private static void tapLogIn(EventDirectoryController directory) throws InterruptedException {
        tapAccountRow(directory, R.string.login_title);
        tapDialogButton(directory, DialogInterface.BUTTON_POSITIVE);
    }

    static void tapDialogButton(FragmentActivity activity, int which) throws InterruptedException {
        // Only the data center dialog's buttons are tapped. Without that dialog, the test fails.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DataCenterSwitchDialog) {
                ((AlertDialog) ((DialogFragment) fragment).getDialog()).getButton(which).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no data center dialog");
    }

    /** Opens Cloud Summit signed out and logs in as ada from the guide's login prompt. */
    private static EventGuideController logInFromTheGuidesPrompt() throws InterruptedException {
        // Opening the event while signed out brings up the guide's login prompt.
        EventGuideController guide = (EventGuideController) EventDownloadTest.openEvent("Cloud Summit");
        DialogFragment prompt = (DialogFragment) guide.getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG);
        // The login action is found by its text inside the prompt dialog's window.
        AppLauncher.findByText(prompt.getDialog().getWindow().getDecorView(), guide.getString(R.string.universal_login_action)).performClick();
        settle();
        submit(ADA, "attendee-pass");
        // Login through the guide must leave the user authenticated for that event.
        assertTrue(User.getInstance().isAuthenticatedInEvent("EV-SUMMIT"));
        return guide;
    }

    @Test
    public void logInFromTheDrawerShowsTheUserAndLogOutClearsIt() throws Exception {
        EventDirectoryController directory = Host.launch(EventDirectoryController.class);
        tapLogIn(directory);
        // The login page finishing shows that the login succeeded.
        assertTrue(submit(PAT, "planner-pass").isFinishing());
        List<String> texts = visibleTexts(drawer(directory));
        assertTrue(texts.toString(), texts.contains("Pat Planner"));
        // Login must have fetched the user profile from the server.
        assertTrue(requested("GET /v3_user_profile"));

        tapAccountRow(directory, R.string.directory_side_nav_log_out);
        // Logout clears both the authentication and every stored profile.
        assertFalse(AuthenticationHelper.isAuthenticated());
        assertEquals(0, SyncObject.getCount(UserProfile.class, null));
        texts = visibleTexts(drawer(directory));
        assertFalse(texts.toString(), texts.contains("Pat Planner"));
        // Once the user's name is gone, the drawer offers login again.
        assertTrue(texts.toString(), texts.contains(directory.getString(R.string.login_title)));
    }

    @Test
    public void logOutInTheDirectoryAfterOpeningAnEventSignsOut() throws Exception {
        EventDirectoryController directory = Host.launch(EventDirectoryController.class);
        tapLogIn(directory);
        submit(ADA, "attendee-pass");
        EventDownloadTest.tapText("Cloud Summit");
        // Waits up to 30 seconds for the event to download and the guide to open.
        assertTrue(Host.settleUntil(() -> Host.top() instanceof EventGuideController, 30_000));
        Host.back();
        Event summit = SyncObject.findFirstByOid(Event.class, "EV-SUMMIT");
        summit.put("published", (Boolean) null);   // a record without the flag counts as published
        summit.save();

        tapAccountRow(directory, R.string.directory_side_nav_log_out);
        assertFalse(AuthenticationHelper.isAuthenticated());
        // Logout keeps the downloaded event.
        assertTrue(SyncObject.findFirstByOid(Event.class, "EV-SUMMIT").isDownloaded());
        // the cleanup ran to its end: the directory reloads as signed out
        assertTrue(Host.settleUntil(() -> visibleTexts(directory.getWindow().getDecorView())
                .contains(directory.getString(R.string.directory_password_hint_body)), 10_000));
        List<String> texts = visibleTexts(drawer(directory));
        assertFalse(texts.toString(), texts.contains("Ada Attendee"));
        assertTrue(texts.toString(), texts.contains(directory.getString(R.string.login_title)));
    }

    @Test
    public void editProfileOpensTheProfilePageWithTheUsersTokenAndShowsTheSavedName() throws Exception {
        EventDirectoryController directory = Host.launch(EventDirectoryController.class);
        tapLogIn(directory);
        submit(PAT, "planner-pass");

        tapAccountRow(directory, R.string.edit_profile_title);
        MyAccountController profile = top(MyAccountController.class);
        // The WebView is the first child of the content view's first child.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) profile.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page must come from the server's profile page, and the user's tokens must be in a
        // cookie for that URL.
        assertTrue(url, url.startsWith(server.baseUrl() + "/profile_edit"));
        String cookie = CookieManager.getInstance().getCookie(url);
        assertTrue(cookie, cookie.contains("profile_tokens="));

        // What the page does in a browser: post its form with the cookie, then go on to its success URL
        postForm(url, cookie, "first_name=Patricia");
        // True means the app's `WebViewClient` takes over the success URL. The profile screen then
        // closes and the drawer shows the name the server saved.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nx://done/succeeded"));
        settle();
        assertTrue(profile.isFinishing());
        assertTrue(visibleTexts(drawer(directory)).contains("Patricia Planner"));
        postForm(url, cookie, "first_name=Pat");                // the stand-in server outlives the test
    }

    /**
     * Posts the form body with the given cookie and requires a 200 response.
     */
    private static void postForm(String url, String cookie, String form) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Cookie", cookie);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
    }

    @Test
    public void dataCenterIsChosenBeforeLoginAndTheSwitchLogsOutToTheOther() throws Exception {
        EventDirectoryController directory = Host.launch(EventDirectoryController.class);
        tapAccountRow(directory, R.string.login_title);
        tapDialogButton(directory, DialogInterface.BUTTON_NEGATIVE);                        // Europe
        // The negative button of the dialog picks the "eu" data center before login.
        assertEquals("eu", HostProviderManager.getCurrentDataCenter());
        submit(PAT, "planner-pass");
        // The drawer tells a planner signed in to Europe which data center they are using.
        assertTrue(visibleTexts(drawer(directory)).contains(directory.getString(R.string.data_center_planner_side_nav_eu_message)));

        directory.findViewById(R.id.events_list_hint_action).performClick();                // Switch data center
        settle();
        tapDialogButton(directory, DialogInterface.BUTTON_POSITIVE);                        // Switch
        // Switching logs the user out, moves to "us" and opens the login page.
        assertFalse(AuthenticationHelper.isAuthenticated());
        assertEquals("us", HostProviderManager.getCurrentDataCenter());
        top(AuthenticationController.class);
    }

    @Test
    public void anEventThatRequiresLoginAsksForItAndThenDownloads() throws Exception {
        EventDirectoryController directory = Host.launch(EventDirectoryController.class);
        // An event card that needs login, whose icon and directory info are served by the test
        // server.
        JSONObject summit = new JSONObject().put("oid", "EV-SUMMIT").put("name", "Cloud Summit").put("type", "public")
                .put("login_required", true).put("icon_url", server.baseUrl() + "/files/icons/EV-SUMMIT.png")
                .put("directory_info_url", server.baseUrl() + "/api/client/event_directory/EV-SUMMIT");
        // what tapping its card does while the user is not logged in to it (BaseEventListFragment.openEvent)
        ((BaseEventListFragment) directory.getSupportFragmentManager().findFragmentByTag("currentAndFutureEventsList"))
                .showSecureLoginPrompt(LightWeightEvent.fromJSON(summit), null);
        // Lets the prompt dialog appear before it is looked up.
        settle();
        DialogFragment prompt = (DialogFragment) directory.getSupportFragmentManager().findFragmentByTag(SecureLoginPromptFragment.TAG);
        prompt.getDialog().findViewById(R.id.secure_login_button).performClick();
        settle();
        // The login page carries the event's oid, so login can go on to that event.
        assertEquals("EV-SUMMIT", top(AuthenticationController.class).getIntent().getStringExtra(AuthenticationHelper.PARAM_EVENT_OID));
        submit(ADA, "attendee-pass");
        // After login, the event downloads and its guide opens within 30 seconds.
        assertTrue(Host.settleUntil(() -> Host.top() instanceof EventGuideController, 30_000));
        assertEquals("EV-SUMMIT", Event.getSelectedEventOid());
        assertTrue(User.getInstance().isAuthenticatedInEvent("EV-SUMMIT"));
    }

    @Test
    public void theGuidesLoginPromptLogsInAndTheGuideLogsOut() throws Exception {
        EventGuideController guide = logInFromTheGuidesPrompt();
        assertTrue(Host.top() == guide);
        // The guide's login prompt is gone after a successful login.
        assertNull(guide.getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG));
        assertTrue(requested("POST /auth_login"));

        guide.logOut();
        settle();
        // Logout from the guide calls the server's logout endpoint and removes the event's
        // profile.
        assertTrue(requested("DELETE /auth_logout"));
        assertFalse(AuthenticationHelper.isAuthenticated());
        assertFalse(UserProfile.hasProfileForEvent("EV-SUMMIT"));
    }

    @Test
    public void aTokenNearExpiryIsRefreshedWhenTheEventOpens() throws Exception {
        logInFromTheGuidesPrompt();
        long loginExpiry = User.getInstance().getAccessTokenInfo().getAccessTokenExpiry();   // ada's: 2 minutes
        Host.back();
        EventDownloadTest.tapText("Cloud Summit");                                          // open it again
        // Opening the event with a token close to expiry triggers a refresh request.
        assertTrue(Host.settleUntil(() -> requested("POST /auth_refresh"), 10_000));
        settle();
        // The refreshed expiry must be more than 30 minutes past the old one. For example, an old
        // expiry of login plus 2 minutes needs a new one later than login plus 32 minutes.
        assertTrue(User.getInstance().getAccessTokenInfo().getAccessTokenExpiry() > loginExpiry + 30 * 60_000L);
        assertTrue(User.getInstance().isAuthenticatedInEvent("EV-SUMMIT"));
    }

    @Test
    public void aRefusedRefreshLogsOutAndAsksToLogInAgain() throws Exception {
        logInFromTheGuidesPrompt();
        // The sign-in service ends the session (as a logout elsewhere does): its refresh token is refused from now on
        HttpURLConnection logout = (HttpURLConnection) new URL(server.baseUrl() + "/auth_logout").openConnection();
        logout.setRequestMethod("DELETE");
        logout.setRequestProperty("Access-Token", User.getInstance().getAccessToken());
        assertEquals(200, logout.getResponseCode());

        Host.back();
        EventDownloadTest.tapText("Cloud Summit");
        // Reopening the event tries a refresh. Its refusal logs the user out and opens the login
        // page within 10 seconds.
        assertTrue(Host.settleUntil(() -> Host.top() instanceof AuthenticationController, 10_000));
        assertTrue(requested("POST /auth_refresh"));
        assertFalse(User.getInstance().isAuthenticatedInEvent("EV-SUMMIT"));
        // The login page keeps the event's oid, so logging in again leads back to that event.
        assertEquals("EV-SUMMIT", Host.top().getIntent().getStringExtra(AuthenticationHelper.PARAM_EVENT_OID));
    }

    /** Signed in, an image from the app's own server carries the user's token and one from another host does not. */
    @Test
    public void imagesFromTheAppsServerGetTheTokenAndImagesFromOtherHostsDoNot() throws Exception {
        EventDirectoryController directory = Host.launch(EventDirectoryController.class);
        tapLogIn(directory);
        submit(PAT, "planner-pass");
        String token = User.getInstance().getAccessToken();
        assertTrue(AuthenticationHelper.isAuthenticated());

        // The access token goes only to requests for the app's own server, and never to another
        // host.
        assertEquals(token, ImageLoader.getUrlWithDefaultHeaders(server.baseUrl() + "/files/icons/EV-SUMMIT.png")
                .getHeaders().get("Access-Token"));
        assertNull(ImageLoader.getUrlWithDefaultHeaders("https://images.example.org/a.png").getHeaders().get("Access-Token"));
    }

    @Test
    public void aWrongPasswordIsRefusedAndSaysSo() throws Exception {
        EventDirectoryController directory = Host.launch(EventDirectoryController.class);
        tapLogIn(directory);
        AuthenticationController page = submit(PAT, "not-the-password");
        // A refused login keeps the page open, shows the invalid-credentials message and leaves
        // the user signed out.
        assertFalse(page.isFinishing());
        assertTrue(visibleTexts(page.getWindow().getDecorView()).contains(page.getString(R.string.login_error_invalid_credentials)));
        assertFalse(AuthenticationHelper.isAuthenticated());
    }
}
