/*
 * Names image-map tile files relative to a base path and decodes a tile file into a drawable. The
 * resolution folder comes from ImageMapHelper.zoomLevelToResolution.
 */
package com.pelnenix.bearing.client.maps.model.tileprovider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.map.ImageMapHelper;

/**
 * Image-map tiles stored on the device: {@code <basePath>/tiles<resolution>/<x>_<y><ext>},
 * resolution 100 for full size, 50 and 25 for the smaller levels (see
 * ImageMapHelper.zoomLevelToResolution).
 */
public class FilesystemTileSource {

    private final int tileSizePixels;
    private final String extension;
    private String basePath = "";

    public FilesystemTileSource(int tileSizePixels, String extension) {
        this.tileSizePixels = tileSizePixels;
        this.extension = extension;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath == null ? "" : basePath;
    }

    public String getBaseRelativePath() {
        return basePath;
    }

    public int getTileSizePixels() {
        return tileSizePixels;
    }

    public String getTileRelativeFilenameString(MapTile tile) {
        // The name leaves out basePath; with resolution 100, tile x=3, y=5 and extension ".png"
        // give "tiles100/3_5.png".
        return "tiles" + ImageMapHelper.zoomLevelToResolution(tile.getZoomLevel()) + "/"
                + tile.getX() + "_" + tile.getY() + extension;
    }

    /**
     * The tile image at the given path, or null when it cannot be read.
     */
    @Nullable
    public Drawable getDrawable(String path) {
        // decodeFile gives null for a missing or undecodable file, and that passes through as
        // null. The bitmap is wrapped with the app's resources so it takes their screen density.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(ApplicationDelegate.getContext().getResources(), bitmap);
    }
}
