/*
 * Callback interface with one method that is given a Context in which to run the waiting work.
 */
package com.pelnenix.bearing.client.account;

import android.content.Context;

/**
 * Work waiting for a login, e.g. opening a push notification's content: run once the user is
 * authenticated (see {@link AuthenticationHelper#redirectToLoginPage(String, PostLoginAction, boolean)}).
 */
public interface PostLoginAction {
    void openURLContent(Context context);
}
