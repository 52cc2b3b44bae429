package com.pelnenix.bearing.client.socialsharing.interfaces;

/**
 * A shared item (feed post or comment) that the current user may have flagged.
 */
public interface FlagIncludesYou {
    boolean getFlagIncludesYou();
}
