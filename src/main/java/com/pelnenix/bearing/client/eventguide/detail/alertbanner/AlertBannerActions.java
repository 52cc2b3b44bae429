/*
 * Two-method contract that pairs a visibility check with recording that the user closed the
 * banner.
 */
package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

/**
 * Decides whether an alert banner is shown, and remembers that the user closed it.
 */
public interface AlertBannerActions {
    boolean shouldDisplay();

    void dismiss();
}
