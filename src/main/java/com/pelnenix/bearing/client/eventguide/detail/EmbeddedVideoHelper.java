/*
 * Keeps a single video per process in static fields. setupEmbeddedVideo records the views in
 * currentViews and then either shows the offline note or loads the URL, setting
 * embeddedVideoLoaded to match. The connectivity receiver reads that shared state and repeats the
 * setup once the network returns, as long as no video has loaded yet.
 * unregisterEmbeddedVideoReceiver clears all three fields. Setup touches views, and the receiver,
 * registered without a handler, runs on the main thread.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.StyledConstraintLayout;

import java.lang.ref.WeakReference;

/**
 * Plays the embedded video of a detail page (organization, session) in a WebView. Without a
 * connection the offline note is shown instead, and the video is loaded as soon as the device is
 * back online while the page is shown (the receiver is registered from onStart to onStop).
 */
public final class EmbeddedVideoHelper {

    private static final String TAG = EmbeddedVideoHelper.class.getSimpleName();

    /**
     * True only between a setup that reached loadUrl and the next offline setup or unregister;
     * while true, the receiver does not reload.
     */
    private static boolean embeddedVideoLoaded;
    @Nullable
    private static VideoViews currentViews;
    @Nullable
    private static BroadcastReceiver connectivityReceiver;

    private EmbeddedVideoHelper() {
    }

    private static final class VideoViews {
        final String url;
        /**
         * Weak references let a page's views be collected once the page is gone; a cleared
         * reference comes back as null, and setup treats a null WebView as nothing to do.
         */
        final WeakReference<StyledConstraintLayout> layout;
        final WeakReference<ProgressBar> progressBar;
        final WeakReference<WebView> webView;
        final WeakReference<LinearLayout> offlineLayout;
        /**
         * Kept only so the receiver can pass it back to setup when it retries.
         */
        final String tableName;
        final String oid;

        VideoViews(String url, StyledConstraintLayout layout, ProgressBar progressBar, WebView webView,
                   LinearLayout offlineLayout, String tableName, String oid) {
            this.url = url;
            this.layout = new WeakReference<>(layout);
            this.progressBar = new WeakReference<>(progressBar);
            this.webView = new WeakReference<>(webView);
            this.offlineLayout = new WeakReference<>(offlineLayout);
            this.tableName = tableName;
            this.oid = oid;
        }
    }

    public static boolean isEmbeddedVideoLoaded() {
        return embeddedVideoLoaded;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void setupEmbeddedVideo(@NonNull String url, @Nullable StyledConstraintLayout videoLayout,
                                          @Nullable ProgressBar progressBar, @Nullable WebView webView,
                                          @Nullable LinearLayout offlineLayout, String tableName, String oid) {
        // Returns before touching shared state, so an earlier page's currentViews stays in place.
        if (TextUtils.isEmpty(url) || webView == null) {
            return;
        }
        currentViews = new VideoViews(url, videoLayout, progressBar, webView, offlineLayout, tableName, oid);
        if (videoLayout != null) {
            videoLayout.setVisibility(View.VISIBLE);
        }
        // While offline, the layout stays visible and the offline note takes the WebView's place
        // until the receiver tries again.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            webView.setVisibility(View.GONE);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (offlineLayout != null) {
                offlineLayout.setVisibility(View.VISIBLE);
            }
            embeddedVideoLoaded = false;
            return;
        }
        if (offlineLayout != null) {
            offlineLayout.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        webView.setVisibility(View.VISIBLE);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Playback waits for the user's tap, so a reload after reconnection does not start playing
        // by itself.
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
                super.onPageFinished(view, loadedUrl);
                // This client captures the progress bar, so it hides only the bar from its own
                // setup call.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        // Set before loading, so connectivity broadcasts during or after the load are ignored.
        embeddedVideoLoaded = true;
        webView.loadUrl(url);
    }

    /**
     * Watches the connection so a video that could not load offline is loaded once online.
     */
    public static void registerEmbeddedVideoReceiver(@NonNull Context context) {
        // Only one receiver is kept; a second registration leaves the first in place.
        if (connectivityReceiver != null) {
            return;
        }
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                VideoViews views = currentViews;
                // The local copy makes the check and the setup use the same views; any broadcast
                // that arrives while online and not yet loaded triggers a retry.
                if (views == null || embeddedVideoLoaded || !NetworkAvailabilityCheck.isNetworkAvailable()) {
                    return;
                }
                setupEmbeddedVideo(views.url, views.layout.get(), views.progressBar.get(), views.webView.get(),
                        views.offlineLayout.get(), views.tableName, views.oid);
            }
        };
        // The application context is used here and in unregister, so the pair matches even when
        // the two calls come from different activity contexts.
        context.getApplicationContext().registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Stops watching and forgets the video, so the next page shown sets its own video up.
     */
    public static void unregisterEmbeddedVideoReceiver(@NonNull Context context) {
        if (connectivityReceiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(connectivityReceiver);
            } catch (IllegalArgumentException e) {
                // Unregistering a receiver the context does not hold throws; this is logged and
                // ignored so the state below is still cleared.
                CCLogger.warn(TAG, "unregisterEmbeddedVideoReceiver: not registered");
            }
            connectivityReceiver = null;
        }
        // Cleared even when no receiver exists, so a later broadcast or page never reuses this
        // video.
        currentViews = null;
        embeddedVideoLoaded = false;
    }
}
