/*
 * Drives the activity feed of an opened event through Robolectric and checks both what the screens
 * show and what the StandInServer recorded through FeedRoutes. Each test opens the feed with
 * openFeed, signs in where posting or options need a user, then acts on rows located by walking
 * the top activity's view tree. row climbs from a matching TextView to the list's direct child, so
 * per-row controls such as the options button are found inside that row only. Server failures,
 * delay and the FeedRoutes posts are reset before every test, so the seeded counts asserted here
 * hold in any test order. Waits poll conditions through Host.settleUntil with timeouts instead of
 * fixed sleeps.
 */
package com.pelnenix.bearing;

import static com.pelnenix.bearing.EventDownloadTest.screen;
import static com.pelnenix.bearing.EventDownloadTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.CommentListActivity;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostActivity;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragment;
import com.pelnenix.bearing.widget.GuideActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import stubserver.FeedRoutes;
import stubserver.StandInServer;

/** Activity feed, social wall, posting, comments and the post options, from an opened event against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class FeedTest {
    private StandInServer server;
    /**
     * Gives the tests the posts, comments, flags and photos the server side holds, so they can
     * assert on what reached it and not only on what the screen shows.
     */
    private FeedRoutes feed;

    /** Before the app is made, so the URLs it builds as it starts (core analytics) point at the stand-in server. */
    @BeforeClass
    public static void startServerBeforeTheApp() throws Exception {
        // The returned server is dropped; only the start before the application is created matters
        // here.
        StandInServer.start(0);
    }

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        // Clears injected route failures and the response delay in case an earlier test left them
        // set on the same server.
        server.broken.clear();
        server.slowMs = 0;
        feed = FeedRoutes.of(server);
        // Restores the seeded posts and comments, so numbers such as seven comments or four posts
        // after one share start from the same base in every test.
        feed.reset();
    }

    /** The opened event's launch item "Activity Feed" (nx://eventCompass), its posts shown. */
    private static GuideActivity openFeed() throws InterruptedException {
        // The feed sits under More on the event's launcher, so both taps are needed in this order.
        EventDownloadTest.openEvent("Cloud Summit");
        tapText("More");
        tapText("Activity Feed");
        assertTrue(Host.top() instanceof GuideActivity);
        // Waits up to 15 seconds for a seeded post's text, which shows that the feed request
        // answered and rendered, and prints the screen texts if it never appears.
        assertTrue(screen().toString(), Host.settleUntil(() -> screen().contains("Slides from the data pipelines talk are on the session page."), 15_000));
        return (GuideActivity) Host.top();
    }

    /** The guide's "Log in" action, answered on the login page as the seed attendee Ada; back on the feed. */
    private static void signIn(GuideActivity feedScreen) throws InterruptedException {
        // logIn puts the login page on top of the feed, so its fields are looked up on Host.top()
        // after settling.
        feedScreen.logIn();
        Host.settle();
        ((EditText) Host.top().findViewById(R.id.login_email)).setText("ada.attendee@example.com");
        ((EditText) Host.top().findViewById(R.id.login_password)).setText("attendee-pass");
        Host.top().findViewById(R.id.login_button).performClick();
        // Done only when the feed is back on top and the user is authenticated, so callers can
        // rely on the same GuideActivity instance afterwards.
        assertTrue(Host.settleUntil(() -> Host.top() == feedScreen && AuthenticationHelper.isAuthenticated(), 15_000));
        // A further second of settling lets any work started by the sign-in finish before the test
        // taps again.
        Host.settle(1000);
    }

    /** The row (feed or comment) that shows the text. */
    private static View row(String text) {
        // Searching from the decor view covers the whole window, including tabs and lists.
        View view = textView(Host.top().getWindow().getDecorView(), text);
        // The failure message carries every text on screen, which shows what was there instead.
        assertNotNull("no " + text + " in " + screen(), view);
        // Climbs until the parent is a list, so the view returned is the whole row; the text must
        // lie inside a RecyclerView or ListView for this to end on a row.
        while (!(view.getParent() instanceof RecyclerView) && !(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Depth-first, pre-order search that returns the first TextView whose text equals the given
     * one exactly; contentEquals compares by characters, so styled CharSequence text matches too,
     * but a longer text that merely contains the string does not.
     */
    private static View textView(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tapOptionsOf(String text) throws InterruptedException {
        // The options button is looked up inside the matched row, so the same id in other rows is
        // never clicked by mistake.
        row(text).findViewById(R.id.cc_social_feed_post_options_menu).performClick();
        Host.settle();
    }

    /**
     * Collects every RecyclerView in the tree, nested ones included, in depth-first order.
     */
    private static void lists(View view, List<RecyclerView> found) {
        if (view instanceof RecyclerView) {
            found.add((RecyclerView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /**
     * Looked up afresh on each call, so polling lambdas always check the list the window holds at
     * that moment.
     */
    private static RecyclerView wallList() {
        List<RecyclerView> found = new ArrayList<>();
        lists(Host.top().getWindow().getDecorView(), found);
        for (RecyclerView list : found) {
            // Picks the list by its adapter's simple class name, so any other RecyclerView in the
            // window is not taken for the social wall.
            if (list.getAdapter() != null && "WallAdapter".equals(list.getAdapter().getClass().getSimpleName())) {
                return list;
            }
        }
        throw new AssertionError("no social wall list");
    }

    @Test
    public void theFeedListsPostsWithLikesAndCommentsAndTheSocialWallPages() throws Exception {
        GuideActivity screen = openFeed();
        List<String> texts = screen();
        assertTrue(texts.toString(), texts.containsAll(List.of("Jordan Blake", "Great keynote this morning! Who is going to the reception tonight?",
                "2 likes", "7 comments", "Priya Nair", "1 like", "Ada Attendee", "Event Feed", "Social Wall")));
        // The feed is fetched by event id, here the opened event's EV-SUMMIT.
        assertTrue(server.log.contains("GET /v3_shares_url/feed/EV-SUMMIT"));

        // The social wall tab: its first page, then the next one when the list is scrolled to its end.
        TabLayout tabs = screen.findViewById(R.id.activity_feed_tabs);
        // Tab index 1 is the Social Wall tab named in the texts asserted above.
        tabs.getTabAt(1).select();
        // The first wall page gives ten items.
        assertTrue(Host.settleUntil(() -> wallList().getAdapter().getItemCount() == 10, 15_000));
        assertTrue(screen().contains("Loving the energy at #CloudSummit"));
        // Scrolling 5000 pixels brings the list to its end, which makes it ask for the next page;
        // the second page adds three items, giving 13.
        wallList().scrollBy(0, 5000);
        assertTrue(Host.settleUntil(() -> wallList().getAdapter().getItemCount() == 13, 15_000));
        assertTrue(server.log.contains("GET /social_wall/EV-SUMMIT?page=2"));
    }

    @Test
    public void aTextPostIsSharedAndShowsInTheFeed() throws Exception {
        GuideActivity screen = openFeed();
        signIn(screen);
        // The compose button needs the signed-in user from signIn, as the post's author is
        // asserted below.
        screen.findViewById(R.id.list_floating_action_button).performClick();
        Host.settle();
        assertTrue(Host.top() instanceof SocialPostActivity);
        ((EditText) Host.top().findViewById(R.id.social_post_edit_box)).setText("Anyone up for a run along the Spree tomorrow?");
        // Share is found by its label from the app's own string resource.
        tapText(Host.top().getString(R.string.binding_share));
        assertTrue(Host.settleUntil(() -> Host.top() == screen
                && screen().contains("Anyone up for a run along the Spree tomorrow?"), 15_000));
        assertTrue(server.log.contains("POST /v3_shares_url"));
        // The newest post is the last in the server's list, so this is the one just shared.
        FeedRoutes.Post post = feed.posts.get(feed.posts.size() - 1);
        assertEquals("Anyone up for a run along the Spree tomorrow?", post.body);
        assertEquals("ada-attendee", post.authorIdent);
        assertEquals("Your post was shared.", ShadowToast.getTextOfLatestToast());

        // A post with a photo, the picker the screen starts answered with a PNG from the app's cache: a failed upload
        // is reported and adds nothing, the next one shows in the feed with its photo.
        File png = new File(Host.top().getCacheDir(), "run.png");
        // Writes the bytes decoded from the literal into the cache directory, where the picker
        // result can point at them by file Uri.
        Files.write(png.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"));
        // Marking the share routes broken makes the next upload fail on the server side.
        server.broken.add("v3_shares_url");
        postWithPhoto(screen, "Our route along the river.", png);
        assertTrue(Host.settleUntil(() -> "Your post could not be shared. Please try again.".equals(ShadowToast.getTextOfLatestToast()), 15_000));
        // Still the count reached after the text post, so the failed upload stored nothing.
        assertEquals(4, feed.posts.size());
        // Cleared before retrying, so the second photo post goes through.
        server.broken.clear();
        postWithPhoto(screen, "Our route along the river.", png);
        assertTrue(Host.settleUntil(() -> Host.top() == screen && screen().contains("Our route along the river."), 15_000));
        // The photo goes to its own photos route, not the plain text route used above.
        assertTrue(server.log.contains("POST /v3_shares_url/photos"));
        FeedRoutes.Post photo = feed.posts.get(feed.posts.size() - 1);
        assertTrue(photo.photo);
        // The photo post's row shows its image view, while the text-only post hides it entirely
        // with GONE.
        assertEquals(View.VISIBLE, row("Our route along the river.").findViewById(R.id.cc_social_feed_image).getVisibility());
        assertEquals(View.GONE, row("Anyone up for a run along the Spree tomorrow?").findViewById(R.id.cc_social_feed_image).getVisibility());
        assertEquals("ada-attendee", photo.authorIdent);
        // The stored photo data holds the PNG header and end chunk names, so the whole image
        // reached the server.
        assertTrue(feed.photos.get(photo.oid), feed.photos.get(photo.oid).contains("IHDR") && feed.photos.get(photo.oid).contains("IEND"));
        assertEquals("Your photo was shared.", ShadowToast.getTextOfLatestToast());
    }

    /** The compose screen from the feed's button: the text, a photo picked from the picker it starts, Share. */
    private static void postWithPhoto(GuideActivity feedScreen, String text, File png) throws InterruptedException {
        feedScreen.findViewById(R.id.list_floating_action_button).performClick();
        Host.settle();
        SocialPostActivity compose = (SocialPostActivity) Host.top();
        ((EditText) compose.findViewById(R.id.social_post_edit_box)).setText(text);
        AppLauncher.findByText(compose.getWindow().getDecorView(), compose.getString(R.string.social_post_choose_photo)).performClick();
        // Peeking leaves the recorded request in place, and its intent is reused below to answer
        // it.
        Intent picker = shadowOf(compose).peekNextStartedActivityForResult().intent;
        // The photo button starts a system chooser, not a fixed picker activity.
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        Host.settle();
        // Answers the chooser with RESULT_OK and the PNG's file Uri, as a user picking that file
        // would.
        shadowOf(compose).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Host.settle();
        SocialPostPhotoFragment photoPart = (SocialPostPhotoFragment) compose.getSupportFragmentManager().findFragmentById(R.id.social_post_photo_fragment);
        // The photo fragment's view model holds the picked Uri and a thumbnail made from it, which
        // must be ready before sharing.
        assertEquals(Uri.fromFile(png), photoPart.getViewModel().getUri());
        assertNotNull(photoPart.getViewModel().getThumbnail());
        tapText(compose.getString(R.string.binding_share));
    }

    @Test
    public void commentsPageToTheirEndTakeANewCommentAndReportServerErrors() throws Exception {
        GuideActivity screen = openFeed();
        signIn(screen);

        // A server error on the comment list is reported and shows no comments.
        server.broken.add("v3_shares_url");
        tapText("Great keynote this morning! Who is going to the reception tonight?");
        assertTrue(Host.top() instanceof CommentListActivity);
        assertTrue(Host.settleUntil(() -> "Comments could not be loaded. Please try again.".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // After the failure the list stays empty and shows no stale comments.
        assertEquals(0, ((ListView) Host.top().findViewById(R.id.comment_list)).getAdapter().getCount());
        Host.back();
        // Cleared only after leaving the screen, so reopening it loads normally.
        server.broken.clear();

        // Both pages (newest first), and no request past the last one.
        tapText("Great keynote this morning! Who is going to the reception tonight?");
        CommentListActivity comments = (CommentListActivity) Host.top();
        ListView list = comments.findViewById(R.id.comment_list);
        // Seven comments span two pages, both loaded without scrolling.
        assertTrue(Host.settleUntil(() -> list.getAdapter().getCount() == 7, 15_000));
        // The extra half second gives a third page request time to appear if one were sent, before
        // it is checked to be absent.
        Host.settle(500);
        assertTrue(server.log.contains("GET /v3_shares_url/POST-WELCOME/comments?page=2"));
        assertFalse(server.log.contains("GET /v3_shares_url/POST-WELCOME/comments?page=3"));
        assertTrue(screen().containsAll(List.of("Thanks, Jordan.", "I will be there.")));

        ((EditText) comments.findViewById(R.id.comment_text)).setText("See you all there!");
        comments.findViewById(R.id.comment_send).performClick();
        assertTrue(Host.settleUntil(() -> screen().contains("See you all there!"), 15_000));
        // Index 7 is the eighth entry, after the seven seeded ones, so the new comment is appended
        // at the end of the server's list.
        assertEquals("See you all there!", feed.post("POST-WELCOME").comments.get(7).body);
        assertEquals("ada-attendee", feed.post("POST-WELCOME").comments.get(7).authorIdent);
        Host.back();
        // Back on the feed, the post's count goes from 7 to 8 comments.
        assertTrue(Host.settleUntil(() -> screen().contains("8 comments"), 10_000));
    }

    @Test
    public void postOptionsFlagAndUnflagOthersPostsAndDeleteOwnPostsAndComments() throws Exception {
        GuideActivity screen = openFeed();
        signIn(screen);
        String jordans = "Great keynote this morning! Who is going to the reception tonight?";

        // On another user's post the options button flags it directly; no menu choice is made.
        tapOptionsOf(jordans);
        // Waits for both sides: the server's flag set and the local FeedItem record.
        assertTrue(Host.settleUntil(() -> feed.post("POST-WELCOME").flags.contains("ada-attendee")
                && FeedItem.findFirstByOid("POST-WELCOME").getFlagIncludesYou(), 10_000));
        assertEquals("Flagged as inappropriate.", ShadowToast.getTextOfLatestToast());
        // Settling first lets the flag request finish, so the second tap toggles from the flagged
        // state.
        Host.settle(500);
        tapOptionsOf(jordans);    // the flag toggles back
        assertTrue(Host.settleUntil(() -> feed.post("POST-WELCOME").flags.isEmpty()
                && !FeedItem.findFirstByOid("POST-WELCOME").getFlagIncludesYou(), 10_000));
        assertEquals("Flag removed.", ShadowToast.getTextOfLatestToast());

        String adas = "First time at Cloud Summit, happy to meet other product managers.";
        // On the signed-in user's own post the same button deletes it.
        tapOptionsOf(adas);
        assertTrue(Host.settleUntil(() -> !screen().contains(adas), 10_000));
        // The server no longer knows the deleted post's oid.
        assertEquals(null, feed.post("POST-ADA"));
        assertEquals("Your post was deleted.", ShadowToast.getTextOfLatestToast());

        // A comment: someone else's is flagged, Ada's own is deleted.
        tapText(jordans);
        ListView list = Host.top().findViewById(R.id.comment_list);
        assertTrue(Host.settleUntil(() -> list.getAdapter().getCount() == 7, 15_000));
        tapOptionsOf("Thanks, Jordan.");
        // Index 6 is the last seeded comment on the server's list, which the screen shows first
        // since it lists newest first.
        assertTrue(Host.settleUntil(() -> feed.post("POST-WELCOME").comments.get(6).flags.contains("ada-attendee"), 10_000));
        tapOptionsOf("Count me in!");
        // Deleting one of the user's own comments takes the list from 7 to 6 rows.
        assertTrue(Host.settleUntil(() -> list.getAdapter().getCount() == 6 && !screen().contains("Count me in!"), 10_000));
        assertEquals(6, feed.post("POST-WELCOME").comments.size());
        assertEquals("Your comment was deleted.", ShadowToast.getTextOfLatestToast());
    }
}
