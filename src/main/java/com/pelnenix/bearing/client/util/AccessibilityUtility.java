/*
 * Null-tolerant helpers that shape what screen readers announce for a view. Each delegate-based
 * helper installs a new AccessibilityDelegateCompat through ViewCompat and replaces any delegate
 * the view had, so applying two of them to one view leaves only the last. Values are captured when
 * the helper runs, so a changed state needs another call.
 */
package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.Nullable;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;

/**
 * Small accessibility helpers for the app's views.
 */
public final class AccessibilityUtility {

    private AccessibilityUtility() {
    }

    /**
     * Stops screen readers from announcing the list as a list ("in list, n items"), for recycler
     * views that lay out one page of mixed sections.
     */
    public static void removeListIndicator(@Nullable RecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }
        ViewCompat.setAccessibilityDelegate(recyclerView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // With no collection info the node no longer reports row and item counts, which
                // are what lead to the list announcement.
                info.setCollectionInfo(null);
            }
        });
    }

    public static void setContentDescription(@Nullable View view, @Nullable CharSequence description) {
        if (view != null) {
            view.setContentDescription(description);
        }
    }

    /** Sets what a screen reader says for the double-tap action of the view ("double tap to ..."). */
    public static void setDoubleTapContent(@Nullable View view, @Nullable final String actionDescription) {
        // An empty label would give an action with nothing to read, so the view's default click
        // announcement is left in place instead.
        if (view == null || TextUtils.isEmpty(actionDescription)) {
            return;
        }
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // The label is attached to the standard click action, so the reader speaks it in
                // its double-tap hint.
                info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                        AccessibilityNodeInfo.ACTION_CLICK, actionDescription));
            }
        });
    }

    /**
     * Describes an expandable menu row: its role, its expanded or collapsed state and the text read
     * for it.
     */
    public static void setExpandableMenuRoleStateDescr(@Nullable View view, @Nullable final String role, final boolean expanded,
                                                       @Nullable String description, final Context context) {
        if (view == null) {
            return;
        }
        view.setContentDescription(description);
        // The state text is resolved once here from string resources, so context must be non-null
        // whenever view is.
        final String state = context.getString(expanded ? R.string.description_state_expanded : R.string.description_state_collapsed);
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setRoleDescription(role);
                info.setStateDescription(state);
                // An expanded row offers collapse and a collapsed row offers expand, so the reader
                // lists only the action that changes the current state.
                info.addAction(expanded ? AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_COLLAPSE
                        : AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_EXPAND);
            }
        });
    }
}
