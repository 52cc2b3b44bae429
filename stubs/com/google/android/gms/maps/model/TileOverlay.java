// Stand-in for Google Maps Android API (com.google.android.gms:play-services-maps), not on Maven Central.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileOverlayOptions options;
    private boolean removed;

    public TileOverlay(TileOverlayOptions options) {
        this.options = options;
    }

    /** The tile the provider gives for these coordinates (what the map would draw there). */
    public Tile getTile(int x, int y, int zoom) {
        TileProvider provider = options.getTileProvider();
        return removed || provider == null ? TileProvider.NO_TILE : provider.getTile(x, y, zoom);
    }

    /**
     * Empty here; the real one drops cached tiles and refetches them.
     */
    public void clearTileCache() {
    }

    public void remove() {
        removed = true;
    }

    public boolean isVisible() {
        return !removed && options.isVisible();
    }
}
