/*
 * Holds one row of the Me list: a fixed title, icon, link and badge flag, plus a badge count that
 * is the only value that can change after construction.
 */
package com.pelnenix.bearing.client.eventguide.me.model;

import androidx.annotation.DrawableRes;

/**
 * A row of the "Me" tab: title, icon, the nx URL it opens and, for badged rows, a count.
 */
public class MeListItem {

    private final String title;
    @DrawableRes
    private final int icon;
    private final String nxUrl;
    private final boolean badged;
    /**
     * Starts at 0 and is independent of badged; setBadgeCount accepts a count for any row.
     */
    private int badgeCount;

    public MeListItem(String title, @DrawableRes int icon, String nxUrl, boolean badged) {
        this.title = title;
        this.icon = icon;
        this.nxUrl = nxUrl;
        this.badged = badged;
    }

    public String getTitle() {
        return title;
    }

    @DrawableRes
    public int getIcon() {
        return icon;
    }

    public String getNxUrl() {
        return nxUrl;
    }

    public boolean isBadged() {
        return badged;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }
}
