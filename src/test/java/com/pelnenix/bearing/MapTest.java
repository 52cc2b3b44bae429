package com.pelnenix.bearing;

import static com.pelnenix.bearing.EventDownloadTest.openEvent;
import static com.pelnenix.bearing.EventDownloadTest.screen;
import static com.pelnenix.bearing.EventDownloadTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.map.BaseExtendedMapFragment;
import com.pelnenix.bearing.client.eventguide.map.CustomMapFragment;
import com.pelnenix.bearing.client.eventguide.map.GeoMapFragment;
import com.pelnenix.bearing.client.eventguide.map.MapDispatchActivity;
import com.pelnenix.bearing.client.eventguide.map.list.ItemsAtLocationFragment;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.StandInServer;

/** Maps: floor plan, city map, items at a location, from the opened event's guide, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class MapTest {
    /**
     * The exact log line for a download of the floor plan's tile package.
     */
    private static final String FLOOR_PACKAGE = "GET /maps/MAP-FLOOR.zip";

    private StandInServer server;
    /** The MAP_* broadcasts the app sent: action and map oid. */
    private final List<String> broadcasts = new ArrayList<>();
    /** Requests the shared server had answered before this test. */
    private int logStart;

    /** Before the app is made, so the URLs it builds as it starts (core analytics) point at the stand-in server. */
    @BeforeClass
    public static void startServerBeforeTheApp() throws Exception {
        StandInServer.start(0);
    }

    @Before
    public void start() throws Exception {
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        server = StandInServer.start(0);
        server.broken.clear();
        // Removes any response delay left by an earlier test.
        server.slowMs = 0;
        // Log size before this test, so floorDownloads counts only this test's package requests.
        logStart = server.log.size();
        // Listens on the app-wide LocalBroadcastManager. A MAP_READY broadcast for MAP-FLOOR is
        // recorded as "MAP_READY MAP-FLOOR", with the package prefix removed.
        IntentFilter filter = new IntentFilter("com.pelnenix.MAP_READY");
        filter.addAction("com.pelnenix.MAP_PROGRESS");
        filter.addAction("com.pelnenix.MAP_FAILED");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring("com.pelnenix.".length()) + " " + intent.getStringExtra("oid"));
            }
        }, filter);
    }

    // ---- helpers: the map screen as the stand-in GoogleMap holds it ----

    private static void openFromMore(String item) throws InterruptedException {
        tapText("More");
        tapText(item);
        Host.settle();
    }

    private static BaseExtendedMapFragment mapFragment() {
        // Fails at once if the map screen is not on top. The map fragment is looked up by its
        // centerFragment tag.
        assertTrue(Host.top() instanceof MapDispatchActivity);
        return (BaseExtendedMapFragment) ((FragmentActivity) Host.top()).getSupportFragmentManager().findFragmentByTag("centerFragment");
    }

    private static GoogleMap googleMap() {
        return mapFragment().getExtendedMap();
    }

    private static List<String> markerTitles() {
        // Sorted, so that comparisons do not depend on the order markers were added in.
        return googleMap().getMarkers().stream().map(Marker::getTitle).sorted().collect(Collectors.toList());
    }

    private static Marker marker(String location) {
        // Matches by title prefix, since titles end in " location marker"; throws
        // NoSuchElementException if no marker matches.
        return googleMap().getMarkers().stream().filter(m -> m.getTitle().startsWith(location)).findFirst().orElseThrow();
    }

    private static boolean showsMarkers(int count) {
        // The map counts as shown only when the exact marker count is reached and no dialog is
        // showing, so a download dialog still open fails the check.
        return Host.top() instanceof MapDispatchActivity && mapFragment() != null && googleMap() != null
                && googleMap().getMarkers().size() == count && dialogTexts().isEmpty();
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing counts; a dismissed one gives an empty list.
        return dialog == null || !dialog.isShowing() ? List.of() : AppLauncher.visibleTexts(dialog.getWindow().getDecorView());
    }

    private static int colourOf(Tile tile) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        // tile.data holds an encoded image, so it is decoded and a single pixel at (128, 128) is
        // compared.
        return bitmap.getPixel(128, 128);
    }

    private static File floorTiles() {
        Map floor = SyncObject.findFirstByOid(Map.class, "MAP-FLOOR");
        // The floor plan's tile directory within the event EV-SUMMIT.
        return new File(floor.getFullTileBaseDir("EV-SUMMIT"));
    }

    private int floorDownloads() {
        synchronized (server.log) {
            // Synchronized on the log while it is read, since server threads append to it.
            return (int) server.log.subList(logStart, server.log.size()).stream().filter(FLOOR_PACKAGE::equals).count();
        }
    }

    private static View textView(View view, String text) {
        // Matches only shown TextViews; contentEquals compares the text as any CharSequence,
        // styled text included.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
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

    /** Taps the list row showing text (a ListView row is tapped through its list). */
    private static void tapRow(String text) throws InterruptedException {
        View row = textView(Host.top().getWindow().getDecorView(), text);
        // Climbs to the ListView's direct child, because getPositionForView and performItemClick
        // expect one.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Host.settle();
    }

    private static Fragment shownFragment() {
        // The fragment now in the activity's container.
        return ((FragmentActivity) Host.top()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    // ---- jobs ----

    /** The floor plan's tiles are downloaded with progress, kept in the event's assets, drawn and marked. */
    @Test
    public void floorPlanDownloadsItsTilesOnceAndShowsItsRooms() throws Exception {
        openEvent("Cloud Summit");
        // Slow responses keep the download dialog open long enough for the wait below to see it;
        // the delay is then removed so the download finishes.
        server.slowMs = 200;
        openFromMore("Floor Plan");
        assertTrue(mapFragment() instanceof CustomMapFragment);
        assertTrue(Host.settleUntil(() -> dialogTexts().contains("Downloading Venue Floor Plan"), 10_000));
        server.slowMs = 0;
        assertTrue(Host.settleUntil(() -> showsMarkers(4), 20_000));

        // One package download, with progress broadcasts and MAP_READY as the last broadcast.
        assertEquals(1, floorDownloads());
        assertTrue(broadcasts.contains("MAP_PROGRESS MAP-FLOOR"));
        assertEquals("MAP_READY MAP-FLOOR", broadcasts.get(broadcasts.size() - 1));
        // Tiles are unpacked into one directory per scale.
        assertTrue(new File(floorTiles(), "tiles100/7_5.png").isFile());
        assertTrue(new File(floorTiles(), "tiles25/1_1.png").isFile());

        GoogleMap map = googleMap();
        // No base map, so only the tile overlay is drawn.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        // The last tile overlay added, read through a method reference as a TileProvider.
        TileProvider tiles = map.getTileOverlays().get(map.getTileOverlays().size() - 1)::getTile;
        assertEquals(0xFFCFE3F2, colourOf(tiles.getTile(0, 120, 21)));   // full size: top left tile of the image
        assertEquals(0xFFF2E6CF, colourOf(tiles.getTile(1, 31, 19)));    // quarter size
        assertEquals(TileProvider.NO_TILE, tiles.getTile(0, 0, 18));     // no tiles below the smallest scale
        assertEquals(List.of("Expo Hall location marker", "Main Hall location marker", "Room A location marker",
                "Room B location marker"), markerTitles());
        assertTrue(screen().contains("Venue Floor Plan"));

        // Opening the map again must reuse the stored tiles: the download count stays 1.
        Host.back();
        assertTrue(Host.top() instanceof EventGuideController);
        openFromMore("Floor Plan");
        assertTrue(Host.settleUntil(() -> showsMarkers(4), 10_000));
        assertEquals(1, floorDownloads());
    }

    /** A marker's popup, the items at its location, and each item's page. */
    @Test
    public void aMarkerListsWhatIsAtItsLocation() throws Exception {
        openEvent("Cloud Summit");
        openFromMore("Floor Plan");
        assertTrue(Host.settleUntil(() -> showsMarkers(4), 20_000));

        // The click opens the marker's info window, which shows the location and how many items it
        // holds.
        googleMap().performMarkerClick(marker("Expo Hall"));
        Host.settle();
        assertTrue(marker("Expo Hall").isInfoWindowShown());
        List<String> texts = screen();
        assertTrue(texts.toString(), texts.containsAll(List.of("Expo Hall", "3 items")));

        tapText("3 items");
        assertTrue(shownFragment() instanceof ItemsAtLocationFragment);
        texts = screen();
        // The four texts after the list's header are the location, then its three items in order.
        assertEquals(texts.toString(), List.of("Expo Hall", "Bluefield Cloud", "Harbor Systems", "Ridgeline Security"),
                texts.subList(texts.indexOf("Items at location") + 1, texts.indexOf("Items at location") + 5));

        tapRow("Harbor Systems");
        assertTrue(Host.top() instanceof DetailActivity);
        assertTrue(screen().contains("Observability and reliability tooling."));
        // One back leaves the item's page and one leaves the items list, returning to the map
        // screen.
        Host.back();
        Host.back();
        assertTrue(Host.top() instanceof MapDispatchActivity);
    }

    /** The city map's camera comes from its settings, its places are marked. */
    @Test
    public void cityMapCentresOnItsSettingsAndMarksItsPlaces() throws Exception {
        openEvent("Cloud Summit");
        openFromMore("City Map");
        assertTrue(Host.settleUntil(() -> showsMarkers(2), 10_000));
        assertTrue(mapFragment() instanceof GeoMapFragment);
        GoogleMap map = googleMap();
        // The camera target and zoom come from the city map's settings, and the base map is a
        // normal street map.
        assertEquals(new LatLng(52.52, 13.405), map.getCameraPosition().target);
        assertEquals(13f, map.getCameraPosition().zoom, 0f);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertEquals(new LatLng(52.5219, 13.4132), marker("Conference Center").getPosition());
        assertEquals(List.of("Conference Center location marker", "Partner Hotel location marker"), markerTitles());
        assertTrue(screen().contains("City Map"));

        map.performMarkerClick(marker("Partner Hotel"));
        Host.settle();
        tapText("Partner Hotel");
        // tapText opens the marker's item list from its info window, and tapRow opens the one
        // item's page.
        tapRow("Partner Hotel");
        assertTrue(Host.top() instanceof DetailActivity);
        assertTrue(screen().contains("Discounted rooms for attendees."));
    }

    /** A location's map section and a session's room open the right map at that location. */
    @Test
    public void aLocationAndASessionRoomShowOnTheirMap() throws Exception {
        openEvent("Cloud Summit");
        NavigationHelper.navigateToUrl(Host.top(), "nx://detail?tableName=locations&oid=LOC-VENUE");
        Host.settle();
        MapView section = Host.top().findViewById(R.id.map);
        GoogleMap[] preview = new GoogleMap[1];
        // The callback result is kept in an array, since the lambda can only write to an
        // effectively final holder.
        section.getMapAsync(ready -> preview[0] = ready);
        Host.settle();
        assertEquals(new LatLng(52.5219, 13.4132), preview[0].getCameraPosition().target);
        // Clicking the preview opens the full map centred on the location, with that one marker's
        // info window open.
        preview[0].performMapClick(preview[0].getCameraPosition().target);
        assertTrue(Host.settleUntil(() -> showsMarkers(1), 10_000));
        assertTrue(mapFragment() instanceof GeoMapFragment);
        assertTrue(marker("Conference Center").isInfoWindowShown());
        assertEquals(new LatLng(52.5219, 13.4132), googleMap().getCameraPosition().target);
        // Two backs leave the map and the location page.
        Host.back();
        Host.back();
        assertTrue(Host.top() instanceof EventGuideController);

        // A session's room link opens the floor plan at that room; the marker there uses the
        // marker_b drawable.
        tapText("Opening Keynote");
        tapText("Main Hall");
        assertTrue(Host.settleUntil(() -> showsMarkers(1), 20_000));
        assertTrue(mapFragment() instanceof CustomMapFragment);
        assertTrue(marker("Main Hall").isInfoWindowShown());
        assertEquals(R.drawable.marker_b, marker("Main Hall").getIcon().getResourceId());
        assertTrue(screen().contains("Main Hall"));
    }

    // ---- branches ----

    /** The tile package cannot be had: the map says so and leaves; a later try downloads it. */
    @Test
    public void aFailedTileDownloadSaysSoAndALaterOpenRetries() throws Exception {
        openEvent("Cloud Summit");
        // Package requests under maps fail, so the download fails and sends MAP_FAILED.
        server.broken.add("maps");
        openFromMore("Floor Plan");
        assertTrue(Host.settleUntil(() -> dialogTexts().contains("The map could not be downloaded."), 10_000));
        assertTrue(broadcasts.contains("MAP_FAILED MAP-FLOOR"));
        // A failed download leaves no tile directory, so the next open must download again.
        assertFalse(floorTiles().exists());
        AlertDialogs.tap(ShadowDialog.getLatestDialog(), "OK");
        Host.settle();
        assertTrue(Host.top() instanceof EventGuideController);

        server.broken.clear();
        openFromMore("Floor Plan");
        assertTrue(Host.settleUntil(() -> showsMarkers(4), 20_000));
        // Two requests since this test began: the failed one and the retry.
        assertEquals(2, floorDownloads());
    }

    /** A map without locations shows no markers; a location without a map, or a link naming neither, says there is none and closes. */
    @Test
    public void aMapWithNoLocationsAndALocationWithNoMap() throws Exception {
        openEvent("Cloud Summit");
        // A map link with an oid opens that map; this one has no locations, so it has no markers
        // and only its camera target.
        NavigationHelper.navigateToUrl(Host.top(), "nx://map?oid=MAP-PARKING");
        Host.settle();
        assertTrue(mapFragment() instanceof GeoMapFragment);
        assertTrue(showsMarkers(0));
        assertEquals(new LatLng(52.523, 13.411), googleMap().getCameraPosition().target);
        assertTrue(screen().contains("Parking"));
        // Picking the All filter still shows no markers.
        tapText("All");
        assertTrue(showsMarkers(0));
        Host.back();

        // A location oid with no map shows a toast and opens no map screen.
        NavigationHelper.navigateToUrl(Host.top(), "nx://mapToMappable?locationOids=LOC-GONE");
        Host.settle();
        assertEquals("There is no map for this location.", ShadowToast.getTextOfLatestToast());
        assertFalse(Host.top() instanceof MapDispatchActivity);

        // A link that names neither a map nor a location gives the same toast, the second one in
        // this test.
        NavigationHelper.navigateToUrl(Host.top(), "nx://map");
        Host.settle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("There is no map for this location.", ShadowToast.getTextOfLatestToast());
        assertFalse(Host.top() instanceof MapDispatchActivity);
    }

    /** Taps the dialog's button by its text. */
    static final class AlertDialogs {
        /**
         * Both asserts fail with a clear message when the dialog or the button is missing, before
         * the click.
         */
        static void tap(Dialog dialog, String text) {
            assertNotNull(dialog);
            View button = AppLauncher.findByText(dialog.getWindow().getDecorView(), text);
            assertNotNull(button);
            button.performClick();
        }
    }
}
