/*
 * AlertBannerDataBinder calls onDismiss only after it has already removed the banner row.
 */
package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

/**
 * Taps on an alert banner: the banner itself, or its close button.
 */
public interface AlertBannerCallback {
    void onBannerClick();

    void onDismiss();
}
