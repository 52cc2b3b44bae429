/*
 * Exposes the current user's access token to JavaScript running in a WebView.
 */
package com.pelnenix.bearing.client.model

import android.webkit.JavascriptInterface

class UserAccessTokenBridge {

    @JavascriptInterface
    fun getAccessToken(): String? {
        return User.getInstance().accessToken
    }
}
