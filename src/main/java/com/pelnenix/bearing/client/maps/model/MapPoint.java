/*
 * Holds an integer pixel position on a full-size map image and parses it from the "x,y" text
 * stored with a location.
 */
package com.pelnenix.bearing.client.maps.model;

import androidx.annotation.NonNull;

/**
 * A point on an image map, in pixels of the full-size map image (0,0 = top left).
 */
public class MapPoint {
    private final int x;
    private final int y;

    public MapPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Reads "x,y" (a location's coordinates column); null when it is not two numbers.
     */
    public static MapPoint fromCoordinates(String coordinates) {
        if (coordinates == null) {
            return null;
        }
        // Both numbers are rounded, so "10.6, 20.4" gives (11,20). Parts after the second are
        // ignored, and "5," splits into a single part and gives null.
        String[] parts = coordinates.split(",");
        if (parts.length < 2) {
            return null;
        }
        try {
            return new MapPoint((int) Math.round(Double.parseDouble(parts[0].trim())),
                    (int) Math.round(Double.parseDouble(parts[1].trim())));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equal exactly when both coordinates match, which agrees with hashCode, so points can
        // serve as map keys.
        return o instanceof MapPoint && ((MapPoint) o).x == x && ((MapPoint) o).y == y;
    }

    @Override
    public int hashCode() {
        return x * 31 + y;
    }

    @NonNull
    @Override
    public String toString() {
        return x + "," + y;
    }
}
