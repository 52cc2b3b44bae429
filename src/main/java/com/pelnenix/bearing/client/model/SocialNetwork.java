/*
 * A plain enum with no fields; its four constants are the only share targets.
 */
package com.pelnenix.bearing.client.model;

/**
 * Networks a post can be shared to; COMPASS is the event's own social wall.
 */
public enum SocialNetwork {
    COMPASS,
    TWITTER,
    FACEBOOK,
    LINKEDIN
}
