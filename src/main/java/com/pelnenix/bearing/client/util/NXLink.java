/*
 * Holds three strings and an optional listener, all fixed at construction. When the span is tapped
 * it hands itself to the listener, which reads the getters to decide what to do.
 */
package com.pelnenix.bearing.client.util;

import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * A link found in a description's HTML (an &lt;a&gt; element): the element's HTML as it was, its
 * URL and the text shown for it. As a span over that text it tells its listener when tapped.
 */
public class NXLink extends ClickableSpan {

    public interface OnClickListener {
        void onClick(NXLink link);
    }

    private final String originalText;
    private final String url;
    private final String displayText;
    private final OnClickListener listener;

    public NXLink(String originalText, String url, String displayText, OnClickListener listener) {
        this.originalText = originalText;
        this.url = url;
        this.displayText = displayText;
        this.listener = listener;
    }

    public String getOriginalText() {
        return originalText;
    }

    public String getUrl() {
        return url;
    }

    public String getDisplayText() {
        return displayText;
    }

    @Override
    public void onClick(@NonNull View widget) {
        // Without a listener the tap is ignored. Passing this lets one listener serve many links
        // and subclasses such as InvalidLink.
        if (listener != null) {
            listener.onClick(this);
        }
    }
}
