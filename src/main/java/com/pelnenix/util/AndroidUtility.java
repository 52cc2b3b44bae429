/*
 * Helper that hides the on-screen keyboard for an activity and quietly does nothing when there is
 * no activity, input manager or window.
 */
package com.pelnenix.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Android UI helpers.
 */
public final class AndroidUtility {

    private AndroidUtility() {
    }

    /**
     * Hides the soft keyboard for the activity's focused view (or its window if nothing has focus).
     */
    public static void dismissKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        // When no view has focus, the window's decor view supplies a window token instead, so the
        // keyboard still closes.
        if (focused == null) {
            focused = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        }
        if (focused != null) {
            // A flags value of 0 hides the keyboard whether it was shown implicitly or explicitly.
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
