/*
 * Builds a map overlay item from a uid, title, snippet and point; the constructors keep none of
 * their arguments, and the three-argument form passes a null uid.
 */
package com.pelnenix.bearing.client.maps.view.overlay;

import com.pelnenix.bearing.client.maps.model.MapPoint;

public class OverlayItem {
	public OverlayItem(String uid, String title, String snippet, MapPoint point) {}

	public OverlayItem(String title, String snippet, MapPoint point) {
		this(null, title, snippet, point);
	}
}
