/*
 * Builds a centred, all-caps text button in code for use as an action bar menu item's action view.
 * Its text colour comes already resolved, while its two background colours come as resources
 * resolved against the activity.
 */
package com.pelnenix.bearing.client.util;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

/**
 * Text buttons for the action bar (used as a menu item's action view).
 */
public final class ActionBarMenuItemStyler {

    private ActionBarMenuItemStyler() {
    }

    /**
     * A clickable text view in the given text colour, whose background takes the pressed colour while
     * pressed and the normal colour otherwise.
     */
    public static TextView getStyledTextActionView(Activity activity, @ColorInt int textColor, @ColorRes int pressedColorRes,
                                                   @ColorRes int normalColorRes, View.OnClickListener onClickListener) {
        TextView textView = new TextView(activity);
        textView.setTextColor(textColor);
        textView.setGravity(Gravity.CENTER);
        textView.setAllCaps(true);
        // Converts 12 dp to pixels for the screen density, e.g. 24 px at density 2.0, and uses it
        // as left and right padding only.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics());
        textView.setPadding(padding, 0, padding, 0);

        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ContextCompat.getColor(activity, pressedColorRes)));
        // A StateListDrawable uses the first state set that matches, and the empty set matches any
        // state. The pressed entry must therefore be added before it, or it would never show.
        background.addState(new int[]{}, new ColorDrawable(ContextCompat.getColor(activity, normalColorRes)));
        textView.setBackground(background);

        textView.setClickable(true);
        textView.setOnClickListener(onClickListener);
        return textView;
    }
}
