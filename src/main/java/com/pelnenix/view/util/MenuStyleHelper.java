/*
 * Static helpers that recolour a Toolbar and its menu with a foreground and background colour.
 * colorizeToolbar sets the title, subtitle and background at once. It then posts a runnable to the
 * front of the calling thread's queue, which tints ImageButton children, action menu icons and
 * menu text. That runnable finally registers a layout listener on the activity's decor view, which
 * finds the overflow button by content description and tints it.
 */
package com.pelnenix.view.util;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.R;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class MenuStyleHelper {
    /**
     * SRC_ATOP keeps the icon's alpha shape and paints its opaque pixels with fgColor.
     */
    public static void tintIcon(@Nullable Drawable menuIcon, int fgColor) {
        if (menuIcon == null) {
            return;
        }

        menuIcon.setColorFilter(fgColor, PorterDuff.Mode.SRC_ATOP);
    }

    public static void tintDrawerUpButton(@NonNull Toolbar toolbar, int fgColor) {
        ImageButton drawerUpButton = getDrawerUpButton(toolbar);

        if (drawerUpButton != null) {
            tintIcon(drawerUpButton.getDrawable(), fgColor);
        }
    }

    /**
     * Tries to extract the up button in a toolbar
     *
     * @param toolbar The toolbar to be processed.
     *
     * @return {@link ImageButton} if there is one, otherwise {@code null}.
     */
    @Nullable
    public static ImageButton getDrawerUpButton(@NonNull Toolbar toolbar) {
        // The first ImageButton child in child order is taken as the up button; null when the
        // toolbar has none.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                return (ImageButton) child;
            }
        }

        return null;
    }

    public static void colorizeToolbar(@NonNull Toolbar toolbarView, final int fgColor, int bgColor, final Activity activity) {
        // Built now and captured so the deferred overflow lookup can reuse it.
        final PorterDuffColorFilter colorFilter
                = new PorterDuffColorFilter(fgColor, PorterDuff.Mode.SRC_ATOP);

        //Set toolbar title color
        toolbarView.setTitleTextColor(fgColor);
        toolbarView.setSubtitleTextColor(fgColor);

        //Set toolbar background color
        toolbarView.setBackgroundColor(bgColor);

        final Toolbar finalToolbar = toolbarView;
        // The new Handler uses the calling thread's Looper, so this must run on a thread that has
        // one. Posting at the front makes the child walk run right after the current message
        // instead of immediately.
        new Handler().postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < finalToolbar.getChildCount(); i++) {
                    View v = finalToolbar.getChildAt(i);

                    if (v instanceof ImageButton) {
                        //Handle the Back button navigation.
                        tintIcon(((ImageButton) v).getDrawable(), fgColor);

                        v.invalidate();
                    }

                    // Items in the ActionMenuView take fgColor on every non-null compound drawable
                    // and on their text. Plain TextView children only get the text colour.
                    if (v instanceof ActionMenuView) {
                        for (int j = 0;
                             j < ((ActionMenuView) v).getChildCount();
                             j++) {
                            //Step into the ActionMenuView, and attempts to
                            // change the
                            //text and image colours for the item as we go.
                            View innerView = ((ActionMenuView) v).getChildAt(j);

                            if (innerView instanceof ActionMenuItemView) {
                                // getCompoundDrawables returns one slot per side, with null where
                                // a side has no drawable, hence the null check below.
                                int drawablesCount
                                        = ((ActionMenuItemView) innerView).getCompoundDrawables().length;
                                for (int k = 0;
                                     k < drawablesCount;
                                     k++) {
                                    if (((ActionMenuItemView) innerView).getCompoundDrawables()[k]
                                            != null) {
                                        ((ActionMenuItemView) innerView).getCompoundDrawables()[k]
                                                .setColorFilter(fgColor,
                                                         PorterDuff.Mode.SRC_ATOP);

                                        innerView.invalidate();
                                    }
                                }

                                ((ActionMenuItemView) innerView).setTextColor(fgColor);
                            } else if (innerView instanceof TextView) {
                                ((TextView) innerView).setTextColor(fgColor);
                            }
                        }
                    }
                }

                // The overflow button is matched below as an AppCompatImageView, which neither
                // branch above tints, so it is found separately.
                setOverflowButtonColor(activity, colorFilter);
            }
        });
    }

    /**
     * Method which aggressively searches for the overflow button within the activity
     * provided. After the button is found it is colored so that is contrasts against
     * the toolbar.
     */
    private static void setOverflowButtonColor(final Activity activity, final PorterDuffColorFilter colorFilter) {
        // This is the appcompat overflow content description; findViewsWithText matches views
        // whose description contains it.
        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        // The listener runs on each layout of the window. It removes itself only after tinting a
        // match, so it stays registered until an overflow button appears.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<>();
                decorView.findViewsWithText(outViews,
                                            overflowDescription,
                                            View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (outViews.isEmpty()) {
                    return;
                }
                // Only the first match is tinted, and the cast requires it to be an
                // AppCompatImageView.
                AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                overflow.setColorFilter(colorFilter);
                // Removing the listener inside its own callback stops the button from being tinted
                // again on later layouts.
                removeOnGlobalLayoutListener(decorView, this);
            }
        });
    }

    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}
