/*
 * Gives map views the BaseLocation behind a marker item; BaseLocation returns itself.
 */
package com.pelnenix.bearing.client.maps.view.overlay;

import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;

/**
 * Something shown on a map at a location (a marker's item).
 */
public interface ILocationItem {
    LocationWrapperFactory.BaseLocation getLocation();
}
