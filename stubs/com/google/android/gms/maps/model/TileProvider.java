// Stand-in for Google Maps Android API (com.google.android.gms:play-services-maps), not on Maven Central.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
