/*
 * Builds the web screen in code: a full-size WebView with JavaScript and DOM storage on, with a
 * centred indeterminate spinner layered above it in a FrameLayout. Link navigation goes through
 * shouldInterceptUrl, every finished page hides the spinner, and subclasses show it with
 * startProgress. On first creation onStartup receives the intent's extras; on re-creation the
 * WebView's saved history is restored instead and onStartup is not called. Back steps through the
 * WebView history before it leaves the screen.
 */
package com.pelnenix.bearing.client.global.controller;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A screen that is one WebView with a progress spinner over it. Subclasses load the page in
 * onStartup (called with the intent's extras) and may take over links in shouldInterceptUrl.
 */
public abstract class BaseWebViewActivity extends AViewController {

    /**
     * Created in onCreate and destroyed in onDestroy; subclasses can use it from onStartup on.
     */
    protected WebView webView;
    private ProgressBar progressBar;

    /** Loads the page; extras are the intent's. */
    protected abstract void onStartup(@Nullable Bundle extras);

    /** True when the subclass handled the URL itself, so the WebView does not load it. */
    protected boolean shouldInterceptUrl(@NonNull String url) {
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Both overloads are kept because WebView calls the request-based one on newer Android
        // versions and the string one on older ones; returning true stops the WebView from loading
        // the URL itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldInterceptUrl(request.getUrl().toString());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldInterceptUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load, whoever started the spinner.
                finishProgress();
            }
        });
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        // Added after the WebView, so the FrameLayout draws it on top, centred.
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        // A null bundle means first creation, so the subclass loads its page; otherwise the saved
        // back/forward list is restored and onStartup is skipped.
        if (savedInstanceState == null) {
            onStartup(getIntent().getExtras());
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's history in the same bundle that onCreate restores it from.
        webView.saveState(outState);
    }

    /**
     * These touch a view, so they must be called on the main thread.
     */
    public void startProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void finishProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back moves through the page history first and only leaves the screen from the first
        // page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown and can't be used
        // afterwards.
        webView.destroy();
        super.onDestroy();
    }
}
