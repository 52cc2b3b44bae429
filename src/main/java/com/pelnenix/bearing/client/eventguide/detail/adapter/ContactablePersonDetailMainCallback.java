/*
 * Same single method as BasicDetailMainCallback, but a distinct type, so an implementation of one
 * does not satisfy the other.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

/**
 * Receives the taps on the button bar of a detail main section; the index is the button's
 * position in the bar.
 */
public interface ContactablePersonDetailMainCallback {
    void bottomButtonClicked(int buttonIndex);
}
