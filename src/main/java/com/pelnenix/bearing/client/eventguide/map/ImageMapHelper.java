/*
 * Maps an image-based map's pixel size onto zoom levels and tile grids, checks whether complete
 * tile folders exist on disk, and keeps a Google Maps camera from drifting off the image. Zoom
 * level z maps to resolution 100·2^z (-2→25, -1→50, 0→100), which names the "tiles<resolution>"
 * folder under the map's tile base directory. tilesExistLocallyForMap reads those folders and
 * records the result in static flags, which minZoomForExistingTiles later reads, so the check must
 * run first. The inner listener projects the map's four pixel corners to screen points, compares
 * them with the visible region, and picks a screen point to scroll back to.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.CCLogger;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.File;

public class ImageMapHelper {

    private static final String TAG = ImageMapHelper.class.getSimpleName();

    /**
     * Shared by every instance and rewritten only by tilesExistLocallyForMap, so they reflect the
     * most recently checked map and tile base directory.
     */
    private static boolean zoom100TilesExist = false;
    private static boolean zoom50TilesExist = false;
    private static boolean zoom25TilesExist = false;

    protected Map map;

    public ImageMapHelper(Map map) {

        // A null map is only logged; the field stays null, and instance methods that read
        // map.widthSetting() would then throw.
        if (null == map) {
            CCLogger.error("ImageMapHelper:init no map provided");
            return;
        }

        // A non-IMAGE map is only warned about and still kept, so callers may pass any map type.
        if (Map.MapType.IMAGE != map.getType()) {
            CCLogger.warn("ImageMapHelper:init map " + map.getName() + " is NOT an IMAGE up");
        }

        this.map = map;
    }

    /**
     * @param zoomLevel -2 to +2
     * @return resolution as int.
     */
    public static int zoomLevelToResolution(int zoomLevel) {
        // For example, zoom -1 gives 2^-1·100 = 50, the suffix of the "tiles50" folder; zoom +1
        // would give 200.
        return (int) (Math.pow(2, zoomLevel) * 100);
    }

    /**
     * @param zoomLevel +2 to -2
     * @return scale as double.
     */
    public static double scaleFactorForZoomLevel(int zoomLevel) {
        return Math.pow(2, zoomLevel);
    }

    public static int mapWidthAtZoomLevel(Map map, int zoomLevel) {
        if (null == map) {
            return 0;
        }
        // Rounds up so a partial pixel still counts: a 1001-pixel-wide map at zoom -1 gives
        // ceil(500.5) = 501.
        return (int) Math.ceil(((double) map.widthSetting()) * scaleFactorForZoomLevel(zoomLevel));
    }

    public static int mapHeightAtZoomLevel(Map map, int zoomLevel) {
        if (null == map) {
            return 0;
        }
        return (int) Math.ceil(((double) map.heightSetting()) * scaleFactorForZoomLevel(zoomLevel));
    }

    public static int mapTileWidthCountAtZoomLevel(Map map, int zoomLevel) {
        if (null == map) {
            return 0;
        }

        // The int width is divided by the tile size as a double, so ceil sees the fraction: width
        // 1000 at zoom -1 is 500 pixels, and with 256-pixel tiles ceil(1.95) gives 2 columns.
        return (int) Math.round(Math.ceil((double) mapWidthAtZoomLevel(map, zoomLevel) / map.tileSizeSetting()));
    }

    public static int mapTileHeightCountAtZoomLevel(Map map, int zoomLevel) {
        if (null == map) {
            return 0;
        }

        // Same rule as the width count; with height 700 at zoom 0 and 256-pixel tiles, ceil(2.73)
        // gives 3 rows.
        return (int) Math.round(Math.ceil(1d * mapHeightAtZoomLevel(map, zoomLevel) / (1d * map.tileSizeSetting())));
    }

    /**
     * Return the smallest zoom level where all tiles exist.
     *
     * @return zoom level, 0, -1 or -2.
     */
    public static int minZoomForExistingTiles() {
        // Returns the lowest level whose flag is set, checking 25 before 50, so it depends on a
        // prior tilesExistLocallyForMap call; with no flags set it falls back to 0.
        if (zoom25TilesExist) {
            return -2;
        } else if (zoom50TilesExist) {
            return -1;
        }
        return 0;
    }

    protected LatLng getCenter() {
        // The centre pixel is half the width and height rounded up, so a 1001-pixel width gives x
        // = 501, then it is converted through LocationWrapperFactory.
        int x = (int) Math.ceil(map.widthSetting() / 2f);
        int y = (int) Math.ceil(map.heightSetting() / 2f);

        return LocationWrapperFactory.mapPointToLatLng(new MapPoint(x, y));
    }

    /**
     * Test for the presence of tiles for every zoom level of the given map
     *
     * @param tileBaseDir subfolder of map root folder (cache or files)
     * @return true if any tiles for this map.
     */
    protected boolean tilesExistLocally(@NonNull final String tileBaseDir) {
        return tilesExistLocallyForMap(map, tileBaseDir);
    }

    // ---------------- Helper methods ---------------------------
    protected static String absoluteFolderPathForZoomLevel(int zoomLevel, Map map, @NonNull final String tileBaseDir) {
        if (null == map) {
            return null;
        }

        return FilesystemUtil.getFullLocalPathFor(relativeFolderPathForZoomLevel(zoomLevel, map, tileBaseDir));
    }

    private static String relativeFolderPathForZoomLevel(int zoomLevel, Map map, @NonNull final String tileBaseDir) {
        if (null == map) {
            return null;
        }

        // The result has the form "<full tile base dir>/tiles<resolution>", for example
        // ".../tiles25" for zoom -2.
        return map.getFullTileBaseDir(tileBaseDir) + "/tiles" + zoomLevelToResolution(zoomLevel);
    }

    protected static boolean mapTilesExistInDirectory(File file) {
        boolean result = false;

        // A missing path or a plain file counts as no tiles.
        if (null != file && file.exists() && file.isDirectory()) {
            String pngList[] = file.list();
            // The expected count comes from the folder path itself, not from the map this helper
            // holds.
            int requiredTileCounts = getRequiredTileCountsFromMapFolderName(file);

            boolean allTilesAreValid = true;
            // Extra entries are allowed, but fewer than columns × rows fails; when the required
            // count is 0, because no oid or map was found, any directory passes this check, even
            // an empty one.
            if (pngList.length >= requiredTileCounts) {
                for (String png : pngList) {
                    // Every entry must be a .png or a dot-prefixed hidden file, so one stray file
                    // of another kind marks the whole level incomplete.
                    allTilesAreValid = allTilesAreValid && (png.endsWith(".png") || png.startsWith("."));
                }
                result = allTilesAreValid;
            }
        }
        return result;
    }

    //get required tile counts from zoom level
    protected static int getRequiredTileCountsFromMapFolderName(File file) {
        int requiredTileCounts = 0;
        // Both the oid and the zoom level are parsed from the path, e.g.
        // ".../map_tiles/abc/tiles50" gives oid "abc" and zoom -1.
        String mapOid = extractMapOidFromFolder(file);
        int zoomLevel = extractZoomLevelFromFolder(file);

        if (!TextUtils.isEmpty(mapOid)) {
            // Looks the map up in the local store; an unknown oid leaves the required count at 0.
            Map map = SyncObject.findFirstByOid(Map.class, mapOid);
            if (null != map) {
                int heightTileNumberSetting = mapTileHeightCountAtZoomLevel(map, zoomLevel);
                int widthTileNumberSetting = mapTileWidthCountAtZoomLevel(map, zoomLevel);
                // Required count is rows × columns, e.g. 3 rows × 2 columns = 6 PNGs.
                requiredTileCounts = heightTileNumberSetting * widthTileNumberSetting;
            }
        }

        return requiredTileCounts;
    }

    @Nullable
    public static String extractMapOidFromFolder(@NonNull final File file) {
        String absolutePath = file.getAbsolutePath();
        int test = absolutePath.lastIndexOf("/map_tiles/");
        // The marker must be found after index 0; a path starting with "/map_tiles/" or lacking it
        // returns null.
        if (!TextUtils.isEmpty(absolutePath) && (test > 0)) {
            int start = absolutePath.lastIndexOf("/map_tiles/") + "/map_tiles/".length();
            if (start < absolutePath.length()) {
                String remainder = absolutePath.substring(start);
                if (!TextUtils.isEmpty(remainder)) {
                    // Accepts a remainder that has no slash or has a non-empty first segment;
                    // "abc/tiles50" yields "abc", while a remainder starting with "/" yields null.
                    if (remainder.indexOf("/") > 0 || !remainder.contains("/")) {
                        return remainder.substring(0, remainder.contains("/") ? remainder.indexOf("/") : remainder.length());
                    }
                }
            }
        }
        return null;
    }

    public static int extractZoomLevelFromFolder(File file) {
        // Used when no "/tiles" suffix is present or when its text does not parse as a number.
        int zoomLevel = -2;

        String absolutePath = file.getAbsolutePath();
        if (!TextUtils.isEmpty(absolutePath) && absolutePath.lastIndexOf("/tiles") != -1) {
            int index = absolutePath.lastIndexOf("/tiles") + "/tiles".length();
            if (index < absolutePath.length()) {
                String remainder = absolutePath.substring(index);
                String zoomLevelAsString = null;
                // Only the segment right after "/tiles" counts, so ".../tiles50/x.png" reads "50".
                if (remainder.contains("/")) {
                    zoomLevelAsString = remainder.substring(0, remainder.indexOf("/"));
                } else {
                    zoomLevelAsString = remainder;
                }
                try {
                    // Reverses zoomLevelToResolution: "50" → 0.5 → log2 gives -1, and the cast
                    // truncates toward zero.
                    double scaleFactor = Double.parseDouble(zoomLevelAsString) / 100.0d;
                    // A resolution of "0" would give log(0) = -infinity, so that case keeps the
                    // default.
                    if (scaleFactor != 0.0) {
                        zoomLevel = (int) (Math.log(scaleFactor) / Math.log(2));
                    }
                } catch (NumberFormatException e) {
                    // An unparsable suffix is only logged and the default is returned.
                    CCLogger.error(e.toString());
                }
            }
        }
        return zoomLevel;
    }

    /**
     * Test for the presence of tiles for every zoom level of the given map
     *
     * @param map  required
     * @param tileBaseDir subfolder of map root folder (cache or files)
     * @return true if any tiles for this map.
     */
    protected static boolean tilesExistLocallyForMap(final Map map, @NonNull final String tileBaseDir) {

        // Resets all three flags first, so a null map or a missing level never leaves a previous
        // map's result in place.
        zoom25TilesExist = false;
        zoom50TilesExist = false;
        zoom100TilesExist = false;
        if (null == map) {
            return false;
        }

        // Test every zoom level for a complete set of tiles.
        zoom25TilesExist = mapTilesExistInDirectory(new File(absoluteFolderPathForZoomLevel(-2, map, tileBaseDir)));
        zoom50TilesExist = mapTilesExistInDirectory(new File(absoluteFolderPathForZoomLevel(-1, map, tileBaseDir)));
        zoom100TilesExist = mapTilesExistInDirectory(new File(absoluteFolderPathForZoomLevel(0, map, tileBaseDir)));

        // True when at least one level is complete, not all of them; minZoomForExistingTiles tells
        // which.
        return (zoom100TilesExist || zoom50TilesExist || zoom25TilesExist);
    }

    public MapOverScrollListener getOverscrollListener() {
        // Each call returns a new listener with no projected state; initWithGoogleMap must run
        // before its other methods.
        return new MapOverScrollListener();
    }


    /**
     * Instances hold the screen-space projections of the map corners and the visible rectangle, so
     * they are valid only for the camera position seen at the last initWithGoogleMap call.
     */
    class MapOverScrollListener {

        /**
         * Screen pixel points, where y grows downward, so "upper" corners have the smaller y.
         */
        private Point mapUpperLeft;
        private Point mapUpperRight;
        private Point mapLowerLeft;
        private Point mapLowerRight;
        /**
         * Built from the visible region's south-west and north-east corners; getNearestMapPoint
         * and getOutOfBoundsMode dereference it without a null check.
         */
        private Rect visibleRect;
        private Point viewBoundsSouthWest;
        private Point viewBoundsNorthEast;

        @Nullable
        LatLng getScrollToMapPosition(final GoogleMap googleMap) {
            LatLng target = null;
            Point nearest = getNearestMapPoint();
            if (null != nearest) {
                // Converts the chosen screen pixel back to a LatLng with the current projection;
                // it returns null when the mode is NONE.
                target = googleMap.getProjection().fromScreenLocation(nearest);
            }
            return target;
        }

        @Nullable
        protected Point getNearestMapPoint() {
            Point nearest = null;

            ImageMapHelper.OutOfBounds mode = getOutOfBoundsMode();
            // The camera is taken as the centre of the visible rectangle in screen pixels.
            Point cameraPoint = new Point(visibleRect.centerX(), visibleRect.centerY());

            switch (mode) {
                case LATITUDE:
                    nearest = closestPointVertical(cameraPoint);
                    break;
                case LONGITUDE:
                    nearest = closestPointHorizontal(cameraPoint);
                    break;
                case NONE:
                    // Do nothing to the camera.
                    break;
                case BOTH:
                    // Only reached when the centre lies outside the map on both axes, so both
                    // coordinates of the corner get set.
                    nearest = closestCornerToPoint(mapUpperLeft, mapUpperRight, mapLowerLeft, cameraPoint);
                    break;
            }

            if (null != nearest) {
                CCLogger.verbose(TAG, "getNearestMapPoint: ", String.format("scroll to (%s,%s)", nearest.x, nearest.y));
            }

            return nearest;
        }


        private Point closestPointVertical(Point point) {

            CCLogger.verbose(TAG, "closestPointVertical: ", String.format("camera=%s map_top=%s map_bottom=%s", point.y, mapUpperLeft.y, mapLowerRight.y));

            // A negative y on the map's top edge means the top is above the screen, so the target
            // is the map's bottom edge at the camera's x; otherwise it is the top edge.
            boolean scrollUp = mapUpperRight.y < 0;
            return (scrollUp) ? new Point(point.x, mapLowerRight.y) : new Point(point.x, mapUpperLeft.y);
        }

        private Point closestPointHorizontal(Point point) {

            CCLogger.verbose(TAG, "closestPointHorizontal: ", String.format("camera=%s map_left=%s map_right=%s", point.x, mapUpperLeft.x, mapUpperRight.x));

            // A negative x on the left edge means the left side is off screen to the left, so the
            // target is the right edge at the camera's y; otherwise it is the left edge.
            boolean scrollLeft = mapUpperLeft.x < 0;
            return (scrollLeft) ? new Point(mapUpperRight.x, point.y) : new Point(mapUpperLeft.x, point.y);
        }

        private Point closestCornerToPoint(Point mapUpperLeft, Point mapUpperRight, Point mapLowerLeft, Point point) {

            CCLogger.verbose(TAG, "closestPointHorizontal: ", String.format("camera=%s map_left=%s map_right=%s", point.x, mapUpperLeft.x, mapUpperRight.x));

            // An axis on which the point lies inside the map range keeps the value 0.
            Point nearest = new Point(0, 0);

            // Determine closest X location relative to camera.
            if (point.x < mapUpperLeft.x) {
                nearest.x = mapUpperLeft.x;
            } else if (point.x > mapUpperRight.x) {
                nearest.x = mapUpperRight.x;
            }

            // Determine closest Y location relative to camera.
            if (point.y < mapUpperLeft.y) {
                nearest.y = mapUpperLeft.y;
            } else if (point.y > mapLowerLeft.y) {
                nearest.y = mapLowerLeft.y;

            }

            return nearest;
        }


        public void initWithGoogleMap(final VisibleRegion visibleRegion, final GoogleMap googleMap) {
            Projection map = googleMap.getProjection();
            // Corners come from pixel coordinates (0,0) through (width,height) of the outer
            // helper's map; the local name map here is the projection, not the Map field.
            mapUpperLeft = map.toScreenLocation(latLngFromPoint(0, 0));
            mapUpperRight = map.toScreenLocation(latLngFromPoint(ImageMapHelper.this.map.widthSetting(), 0));
            mapLowerLeft = map.toScreenLocation(latLngFromPoint(0, ImageMapHelper.this.map.heightSetting()));
            mapLowerRight = map.toScreenLocation(latLngFromPoint(ImageMapHelper.this.map.widthSetting(), ImageMapHelper.this.map.heightSetting()));

            // Also stores the north-east and south-west screen points as a side effect.
            visibleRect = getVisibleRect(visibleRegion, map);
        }

        protected boolean locationInsideMapBounds() {
            boolean result = true;
            // Before initWithGoogleMap has run, the corners are null and the location counts as
            // inside.
            if ((null != mapUpperLeft) && (null != mapUpperRight) && (null != mapLowerRight) && (null != mapLowerLeft)) {
                // Builds a Rect from "left top right bottom"; if the whole map fits within the
                // visible rectangle, the view is inside without checking the mode.
                Rect mapRect = Rect.unflattenFromString(String.format("%s %s %s %s", mapUpperLeft.x, mapUpperLeft.y, mapLowerRight.x, mapLowerRight.y));
                if (null == visibleRect || !visibleRect.contains(mapRect)) {

                    ImageMapHelper.OutOfBounds mode = getOutOfBoundsMode();
                    CCLogger.verbose(TAG, "locationInsideMapBounds: ", "mode=" + mode.name());
                    // Otherwise, the view counts as inside only when the camera centre lies within
                    // the map on both axes.
                    result = (mode == ImageMapHelper.OutOfBounds.NONE);
                }
            }
            return result;
        }


        private Rect getVisibleRect(final VisibleRegion visibleRegion, Projection map) {

            viewBoundsNorthEast = map.toScreenLocation(visibleRegion.latLngBounds.northeast);
            viewBoundsSouthWest = map.toScreenLocation(visibleRegion.latLngBounds.southwest);

            // South-west gives left and bottom, north-east gives right and top, because screen y
            // increases toward the south.
            Rect rect = Rect.unflattenFromString(String.format("%s %s %s %s", viewBoundsSouthWest.x, viewBoundsNorthEast.y, viewBoundsNorthEast.x, viewBoundsSouthWest.y));

            return rect;
        }

        protected ImageMapHelper.OutOfBounds getOutOfBoundsMode() {

            // First, get the camera location, defined as center of view bounds.
            Point mapCenter = new Point(visibleRect.centerX(), visibleRect.centerY());

            // Then test if North and South are both in or both not in vertical range.
            boolean north = false;
            boolean south = false;
            // When the view is taller than the map on both ends, vertical drift is ignored; the
            // horizontal test has no such exception.
            if (visibleRect.top < mapUpperLeft.y && visibleRect.bottom > mapLowerLeft.y) {
                // The view bounds span the whole Y range of the map.  Do nothing.
            } else if (mapCenter.y < mapUpperLeft.y) {
                north = true;
            } else if (mapCenter.y > mapLowerLeft.y) {
                south = true;
            }

            boolean west = false;
            boolean east = false;
            // For example, a centre x of -40 with the map's left edge at 0 sets west, so with no
            // vertical flag the mode becomes LONGITUDE.
            if (mapCenter.x < mapUpperLeft.x) {
                west = true;
            } else if (mapCenter.x > mapUpperRight.x) {
                east = true;
            }

            // Return just one mode (or NONE) depending on boolean combinations.
            return ImageMapHelper.OutOfBounds.fromValues(west, east, north, south);
        }


        private LatLng latLngFromPoint(int firstValue, int secondValue) {
            return LocationWrapperFactory.mapPointToLatLng(new MapPoint(firstValue, secondValue));
        }

        @NonNull
        protected LatLngBounds getBounds() {
            // Unlike the listener's screen-point methods, this works only from the map's pixel
            // size and does not need initWithGoogleMap to have run.
            LatLngBounds.Builder builder = LatLngBounds.builder();
            LatLng upperLeft = latLngFromPoint(0, 0);
            LatLng upperRight = latLngFromPoint(map.widthSetting(), 0);
            LatLng lowerLeft = latLngFromPoint(0, map.heightSetting());
            LatLng lowerRight = latLngFromPoint(map.widthSetting(), map.heightSetting());

            // Google function requires include methods.  That method does some internal maintenance
            // to maintain minimum latitude and longitude values during successive calls.
            builder.include(upperLeft);
            builder.include(upperRight);
            builder.include(lowerLeft);
            builder.include(lowerRight);

            // The result is the smallest LatLng box that contains all four corners.
            return builder.build();
        }
    }

    /**
     * enum to flesh out:
     * > which map corner probably out of bounds
     * > when combined with region bounds
     * > direction to scroll in order to get inside.
     */
    enum OutOfBounds {
        NONE,
        LATITUDE,
        LONGITUDE,
        BOTH;

        public static ImageMapHelper.OutOfBounds fromValues(boolean west, boolean east, boolean north, boolean south) {
            boolean noLatitude = !north && !south;
            boolean noLongitude = !west && !east;
            // North or south maps to LATITUDE and west or east to LONGITUDE, and any flag on both
            // axes gives BOTH; for example west=true, north=true gives BOTH.
            return (noLatitude && noLongitude) ? NONE : (noLatitude) ? LONGITUDE : (noLongitude) ? LATITUDE : BOTH;
        }
    }
}
