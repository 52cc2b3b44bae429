/*
 * Serves tiles to Google Maps from PNG files under the tile source's base path, keeping decoded
 * bitmaps in an LRU cache keyed by file path. For each request it converts the Google zoom into a
 * tile level relative to a fixed maximum of 21 (21→0, 20→-1, 19→-2) and shifts the row before
 * building the file name. If the file exists, it returns the image re-encoded as PNG bytes. If the
 * file is missing, it returns a transparent tile at or above the minimum zoom, and NO_TILE below
 * it.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.collection.LruCache;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.maps.model.tileprovider.FilesystemTileSource;
import com.pelnenix.bearing.client.maps.model.tileprovider.MapTile;
import com.pelnenix.util.CCLogger;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class CustomTileProvider implements TileProvider {
    private static final int LOADING_LINE_COLOR = Color.rgb(200, 192, 192);

    private FilesystemTileSource tileSource;
    private Drawable loadingTile;
    private Bitmap transparentTile;
    /**
     * Heap limit in KB. For example, a 256 MB heap gives 262144 KB, so the cache allows 16384 KB.
     */
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSize = maxMemory / 16;
    private LruCache<String, Bitmap> tileCache;

    public CustomTileProvider(FilesystemTileSource tileSource) {
        super();
        this.tileSource = tileSource;
        initTileCache();
    }

    private void initTileCache() {
        tileCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are counted in KB to match cacheSize. A 256×256 ARGB_8888 bitmap has 1024
                // row bytes × 256 rows / 1024 = 256 KB.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    public void shutdown() {
        // Eviction empties the cache, but the cache itself stays usable.
        tileCache.evictAll();
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Only the row is shifted; the column x is used as given.
        y = shiftToFitScale(y, zoom);

        File baseDir = new File(tileSource.getBaseRelativePath());
        File tileFile = new File(baseDir,
                tileSource.getTileRelativeFilenameString(new MapTile(mapZoomToTile(zoom), x, y)));
        if (tileFile.exists()) {
            String key = tileFile.getPath();
            Bitmap image = tileCache.get(key);
            if (image == null) {
                // If the file cannot be decoded, the grid loading tile is used instead. It is
                // cached under this file's key, so it stays until evicted.
                Drawable d = tileSource.getDrawable(tileFile.getPath());
                if (d == null) {
                    d = getLoadingTile();
                }
                image = ((BitmapDrawable) d).getBitmap();
                tileCache.put(key, image);
            }
            // The bitmap is encoded to PNG on every request, including cache hits.
            byte[] imageData = bitmapToData(image);
            Tile tile = new Tile(image.getWidth(), image.getHeight(), imageData);
            return tile;
        }
        else if (zoom >= getMinZoom()) {
            // If we are in the zoom band for incomplete zooms, use transparency
            Bitmap image = getTransparentTile();
            byte[] imageData = bitmapToData(image);
            Tile tile = new Tile(image.getWidth(), image.getHeight(), imageData);
            return tile;
        }
        else {
            return TileProvider.NO_TILE;
        }
    }

    public int getMinZoom() {
        return getMinZoom(ImageMapHelper.minZoomForExistingTiles());
    }

    public int getMinZoom(int minTileAvailable) {
        // The argument is a tile level. Level -2 gives a minimum zoom of 19 and level -1 gives 20;
        // any other value gives the maximum, 21.
        switch (minTileAvailable) {
            case -2:
                return 17 + 2;
            case -1:
                return 17 + 3;
            default:
                return getMaxZoom();
        }
    }

    protected static int mapZoomToTile(int zoom) {
        // For example, zoom 19 maps to tile level -2.
        return zoom - getMaxZoom();
    }

    /**
     * Shifts the tile row depending on how far the zoom is below the maximum zoom.
     * @param y  tile row
     * @param zoom zoom level
     * @return shifted tile row for tile positioning.
     */
    public static int shiftToFitScale(int y, int zoom) {
        int mapZoom = mapZoomToTile(zoom);
        int toShift = 0;
        switch (mapZoom) {
            case -2:
                toShift = 1;
                break;
            case -1:
                toShift = 2;
                break;
            default:
                toShift = 4;
                break;
        }
        // Worked through: zoom 19 is level -2, a shift of 1, so y-30. Zoom 20 is level -1, so
        // y-60. Zoom 21, or any other level, gives y-120.
        return y - toShift * 30;
    }

    public static int getMaxZoom() {
        return 21;
    }

    private Drawable getLoadingTile() {
        // Built once: a gray RGB_565 square with lighter grid lines every tileSize/16 px (16 px
        // for 256). After an OutOfMemoryError it returns null and tries again on the next call.
        if (loadingTile == null) {
            try {
                final int tileSize = tileSource != null ? tileSource.getTileSizePixels() :
                        256;
                Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                canvas.drawColor(Color.GRAY);
                paint.setColor(LOADING_LINE_COLOR);
                paint.setStrokeWidth(0);
                int lines_to_draw = tileSize/16;
                for (int i = 0; i < tileSize; i += lines_to_draw) {
                    canvas.drawLine(0, i, tileSize, i, paint);
                    canvas.drawLine(i, 0, i, tileSize, paint);
                }
                loadingTile = new BitmapDrawable(ApplicationDelegate.getContext().getResources(),
                        bitmap);
            }
            catch (OutOfMemoryError e) {
                CCLogger.error("TilesOverlay.java:getLoadingTile",
                        "OutOfMemoryError getting loading tile");
                System.gc();
            }
        }

        return loadingTile;
    }

    private Bitmap getTransparentTile() {
        // A blank ARGB_8888 bitmap is fully transparent. It is created once and shared by all
        // missing tiles.
        if (transparentTile == null) {
            try {
                final int tileSize = tileSource != null ? tileSource.getTileSizePixels() :
                        256;
                transparentTile = Bitmap.createBitmap(tileSize, tileSize,
                        Bitmap.Config.ARGB_8888);
            }
            catch (OutOfMemoryError e) {
                CCLogger.error("TilesOverlay.java:getTransparentTile",
                        "OutOfMemoryError getting loading tile");
                System.gc();
            }
        }

        return transparentTile;
    }

    private byte[] bitmapToData(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] imageData = stream.toByteArray();
        return imageData;
    }
}
