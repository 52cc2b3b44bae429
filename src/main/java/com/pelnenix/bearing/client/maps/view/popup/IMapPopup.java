/*
 * Contract for a marker popup: setItem chooses the location item, show builds its view inside a
 * parent, and dismiss hides it.
 */
package com.pelnenix.bearing.client.maps.view.popup;

import android.view.View;

import com.pelnenix.bearing.client.maps.view.overlay.ILocationItem;

/**
 * The window shown over a map marker.
 */
public interface IMapPopup {
    void setItem(ILocationItem item);

    /**
     * Fills the popup for its item and returns its view (created inside parent).
     */
    View show(View parent);

    void dismiss();
}
