/*
 * Adds no behaviour to NXLink; its type alone lets a click listener tell apart the links that must
 * not be opened.
 */
package com.pelnenix.bearing.client.util;

/**
 * A link that cannot be opened here (an unsupported URL, or an in-app link where those are not
 * allowed); tapping it tells the user so instead of opening it.
 */
public class InvalidLink extends NXLink {

    public InvalidLink(String originalText, String url, String displayText, OnClickListener listener) {
        super(originalText, url, displayText, listener);
    }
}
