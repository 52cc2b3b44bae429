package com.pelnenix.bearing.client.global.controller;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserAccessTokenBridge;
import com.pelnenix.bearing.client.model.UserExtensions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The user's profile settings (nx://userEdit, nx://compassProfile; extra eventOid): the profile
 * page of the profile service, given the user's access token as a cookie (see
 * {@link UserExtensions#addAccessTokenToCookies}) and through a JavaScript bridge. The page ends on
 * nx://done/succeeded (saved: the user is fetched again, which sends com.pelnenix.userUpdated) or
 * nx://done/cancelled.
 */
public class MyAccountController extends BaseWebViewActivity {
    static final String PROFILE_PAGE_URL = "<profile>/profile_edit";
    static final String TOKEN_COOKIE_NAME = "profile";
    private static final String DONE_URL = "nx://done/";

    /**
     * One thread shared by all instances, so user refreshes run one at a time, in the order they
     * were asked for.
     */
    private static final ExecutorService PROFILE_EXECUTOR = Executors.newSingleThreadExecutor();

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onStartup(@Nullable Bundle extras) {
        String eventOid = extras != null ? extras.getString("eventOid") : null;
        CompassUriBuilder builder = new CompassUriBuilder(PROFILE_PAGE_URL);
        // An empty or absent eventOid adds no event_oid parameter.
        if (!TextUtils.isEmpty(eventOid)) {
            builder.appendQueryParameter("event_oid", eventOid);
        }
        builder.appendQueryParameter("successUrl", DONE_URL + "succeeded");
        builder.appendQueryParameter("cancelUrl", DONE_URL + "cancelled");
        String url = builder.toString();

        // The cookie and the bridge are set before loadUrl so that the first request and the
        // loaded page already see them.
        UserExtensions.addAccessTokenToCookies(TOKEN_COOKIE_NAME, url);
        webView.addJavascriptInterface(new UserAccessTokenBridge(), "UserAccessTokenBridge");
        startProgress();
        webView.loadUrl(url);
    }

    @Override
    protected boolean shouldInterceptUrl(@NonNull String url) {
        if (!url.startsWith(DONE_URL)) {
            return false;
        }
        if (url.startsWith(DONE_URL + "succeeded")) {
            startProgress();
            Handler main = new Handler(Looper.getMainLooper());
            // The refresh blocks, so it runs off the main thread; finish is posted back to the
            // main thread once it returns, and the spinner stays visible until then.
            PROFILE_EXECUTOR.execute(() -> {
                User.getInstance().updateSynchronously();
                main.post(this::finish);
            });
        } else {
            finish();
        }
        // Returns true for every done URL, so the WebView never tries to load the nx scheme.
        return true;
    }
}
