/*
 * Holds the current activity, popup and popup view, all set together by setPopup. It reads the
 * target URL from the view's tag and starts the matching screen through IntentBuilder.
 */
package com.pelnenix.bearing.client.maps.view.popup;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;

/**
 * Keeps the popup shown for the current marker and opens what it points to (the item's detail
 * page or the list of items at the location; the URL is the popup view's tag).
 */
public class PopupHelper {

    private static final String TAG = PopupHelper.class.getSimpleName();

    /**
     * Weak, so the helper does not keep a finished activity alive; once the activity is collected,
     * navigateToDetail does nothing.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private IMapPopup popup;
    private View popupView;

    public void setPopup(@Nullable Activity activity, @Nullable IMapPopup popup, @Nullable View popupView) {
        this.activityRef = new WeakReference<>(activity);
        this.popup = popup;
        this.popupView = popupView;
    }

    @Nullable
    public IMapPopup getPopup() {
        return popup;
    }

    @Nullable
    public String getDetailUrl() {
        Object tag = popupView == null ? null : popupView.getTag();
        // With no view, or a tag that is not a String, there is no URL and the result is null.
        return tag instanceof String ? (String) tag : null;
    }

    public void navigateToDetail() {
        Activity activity = activityRef.get();
        String url = getDetailUrl();
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(activity, url);
        // IntentBuilder gives null for a URL that no screen handles; that case is logged and
        // nothing starts.
        if (intent == null) {
            CCLogger.warn(TAG, "navigateToDetail", "no screen for " + url);
            return;
        }
        activity.startActivity(intent);
    }

    public void dismiss() {
        // Only forwards to the popup; the stored popup, view and activity all stay set.
        if (popup != null) {
            popup.dismiss();
        }
    }
}
