/*
 * A text link movement method that handles link taps as usual, except that no app available to
 * open a link, or a security denial, is logged instead of crashing.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod whose link taps never crash: a link no app can open is only logged.
 */
public class SafeLinkMovementMethod extends LinkMovementMethod {
    private static final String TAG = "SafeLinkMovementMethod";

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException | SecurityException e) {
            CCLogger.warn(TAG, "onTouchEvent", "no activity can open the link: " + e.getMessage());
            // Returning true marks the tap as handled, so the failed link is not passed on to
            // other touch handling.
            return true;
        }
    }
}
