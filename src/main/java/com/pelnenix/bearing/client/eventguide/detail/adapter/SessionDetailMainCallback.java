/*
 * ratingChanged receives the bar value cast to int and is called only for changes the user makes,
 * as SessionMainSectionDataBinder calls it.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

/**
 * Receives the taps on the button bar of a detail main section; the index is the button's
 * position in the bar. A new rating the user gives comes to ratingChanged.
 */
public interface SessionDetailMainCallback {
    void bottomButtonClicked(int buttonIndex);

    void ratingChanged(int rating);
}
