/*
 * Immutable tile address holding a zoom level, a column and a row, which FilesystemTileSource
 * turns into a file name.
 */
package com.pelnenix.bearing.client.maps.model.tileprovider;

/**
 * One tile of an image map: the tile zoom level (0 = full size, -1 = half, -2 = quarter) and
 * its column and row.
 */
public class MapTile {
    private final int zoomLevel;
    private final int x;
    private final int y;

    public MapTile(int zoomLevel, int x, int y) {
        this.zoomLevel = zoomLevel;
        this.x = x;
        this.y = y;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
