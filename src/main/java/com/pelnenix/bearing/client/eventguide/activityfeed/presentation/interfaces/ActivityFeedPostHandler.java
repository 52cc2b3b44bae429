/*
 * Implemented by a feed page that opens the screen for writing a new post.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.interfaces;

/**
 * A feed page that lets the user write a new post (the tabs' post button calls it).
 */
public interface ActivityFeedPostHandler {
    void post();
}
