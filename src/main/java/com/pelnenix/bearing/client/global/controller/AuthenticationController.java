/*
 * Login screen that posts the e-mail and password, with the event oid and short code when given,
 * to the sign-in service on a background executor. On success the token is stored for the user or
 * for the event, the profile is fetched, and a user-changed broadcast is sent. Then the screen
 * follows redirectUrl if present and finishes with RESULT_OK. Failures keep the page open with a
 * message and an empty password field. The screen's options come from string intent extras read
 * once in onCreate.
 */
package com.pelnenix.bearing.client.global.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AccessTokenInfo;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login page (nx://authentication, see {@link AuthenticationHelper}): e-mail and password,
 * sent to the sign-in service. Its answer is the token JSON ({@link AccessTokenInfo}), stored as
 * the app user's or, for a token limited to the event, the event's login; then the user's profile
 * is fetched and com.pelnenix.userUpdated sent. A refused login (401) says so on the page.
 * Extras (the URL's query): eventOid, shortCode, eventLogin, loginRequired, redirectUrl.
 */
public class AuthenticationController extends AViewController {
    private static final String TAG = AuthenticationController.class.getSimpleName();

    /** Where the credentials are posted: {"email", "password"[, "event_oid", "short_code"]}. */
    static final String LOGIN_URL = "<login>/auth_login";

    /**
     * One thread shared by all instances, so sign-in requests run one at a time and never on the
     * main thread.
     */
    private static final ExecutorService LOGIN_EXECUTOR = Executors.newSingleThreadExecutor();

    private EditText emailField;
    private EditText passwordField;
    private TextView errorView;
    private View loginButton;
    private View progress;

    /**
     * Intent extras read once in onCreate and used by both the request and the back-button rule.
     */
    private String eventOid;
    private String shortCode;
    private boolean eventLogin;
    private boolean loginRequired;
    private String redirectUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);

        Intent intent = getIntent();
        eventOid = intent.getStringExtra(AuthenticationHelper.PARAM_EVENT_OID);
        shortCode = intent.getStringExtra(AuthenticationHelper.PARAM_SHORT_CODE);
        // parseBoolean is true only for the text "true", ignoring case; a missing extra gives
        // false.
        eventLogin = Boolean.parseBoolean(intent.getStringExtra(AuthenticationHelper.PARAM_EVENT_LOGIN));
        loginRequired = Boolean.parseBoolean(intent.getStringExtra(AuthenticationHelper.PARAM_LOGIN_REQUIRED));
        redirectUrl = intent.getStringExtra(AuthenticationHelper.PARAM_REDIRECT_URL);

        emailField = findViewById(R.id.login_email);
        passwordField = findViewById(R.id.login_password);
        errorView = findViewById(R.id.login_error);
        loginButton = findViewById(R.id.login_button);
        progress = findViewById(R.id.login_progress);

        TextView eventName = findViewById(R.id.login_event_name);
        Event event = Event.getSelectedEvent();
        // The event name is shown only when the login is for the event that is currently selected.
        if (event != null && !TextUtils.isEmpty(eventOid) && eventOid.equals(event.getOid())) {
            eventName.setText(event.getName());
            eventName.setVisibility(View.VISIBLE);
        }

        loginButton.setOnClickListener(v -> logIn());
        // The keyboard's action on the password field logs in too
        passwordField.setOnEditorActionListener((v, actionId, keyEvent) -> {
            logIn();
            return true;
        });
    }

    private void logIn() {
        // Only the e-mail is trimmed; the password is sent exactly as typed.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            showError(R.string.login_error_missing_fields);
            return;
        }
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(this);
            return;
        }
        errorView.setVisibility(View.GONE);
        // Disables the inputs and button while the request runs, and onSignedIn re-enables them.
        setBusy(true);

        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
            if (!TextUtils.isEmpty(eventOid)) {
                body.put("event_oid", eventOid);
            }
            if (!TextUtils.isEmpty(shortCode)) {
                body.put("short_code", shortCode);
            }
        } catch (JSONException e) {
            // JSONObject.put declares JSONException; if it is thrown, the form is restored and
            // nothing is sent.
            CCLogger.error(TAG, "logIn", "Unable to build the login request", e);
            setBusy(false);
            return;
        }
        final String url = new CompassUriBuilder(LOGIN_URL).toString();
        final Handler main = new Handler(Looper.getMainLooper());
        LOGIN_EXECUTOR.execute(() -> {
            // Runs the blocking request, storage and profile fetch on the executor; only the
            // result id is posted back to the main thread to update the UI.
            int outcome = signIn(url, body, email);
            main.post(() -> onSignedIn(outcome));
        });
    }

    /**
     * Posts the credentials and stores what the sign-in service answers. Runs off the main thread.
     *
     * @return 0 when logged in, else the message to show
     */
    @StringRes
    private int signIn(String url, JSONObject body, String email) {
        HttpResult result;
        try {
            // waitForResponse blocks this worker thread until the answer arrives; a runtime
            // failure counts as a failed login.
            result = CompassHttpClient.getInstance().post(url, body, (JSONObject) null).waitForResponse();
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "signIn", "Login request failed", e);
            return R.string.login_error_failed;
        }
        // 401 is the only status shown as wrong credentials; every other failure uses the generic
        // message.
        if (result.statusCode == 401) {
            return R.string.login_error_invalid_credentials;
        }
        if (!(result instanceof JsonHttpResult) || ((JsonHttpResult) result).json == null) {
            CCLogger.warn(TAG, "signIn", "Login refused: " + result.statusCode);
            return R.string.login_error_failed;
        }
        AccessTokenInfo accessTokenInfo = new AccessTokenInfo(((JsonHttpResult) result).json);
        // An answer that parses but has no access token is a failure, and nothing is stored.
        if (TextUtils.isEmpty(accessTokenInfo.getAccessToken())) {
            return R.string.login_error_failed;
        }
        User user = User.getInstance();
        // The token is tied to the event only for event logins; otherwise it is stored as the app
        // user's.
        user.saveAccessTokenFromSecureLogin(accessTokenInfo, eventLogin ? eventOid : null);
        if (!TextUtils.isEmpty(eventOid)) {
            // The last user is remembered for this event whenever an event oid was given, whether
            // or not it was an event login.
            PreferencesHelper.setLastUser(email, eventOid);
        }
        // Loads the profile before success is reported, so listeners of the broadcast see the
        // updated user.
        user.updateSynchronously();
        // 0 means success; Android never uses 0 as a resource id, so it cannot clash with a
        // message.
        return 0;
    }

    private void onSignedIn(@StringRes int error) {
        // The answer can arrive after the screen closed; then its views are no longer touched.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        setBusy(false);
        if (error != 0) {
            // The password is cleared on every failure so it is retyped; the e-mail is kept.
            passwordField.setText(null);
            showError(error);
            return;
        }
        // Broadcast before finishing so other screens refresh for the new user or event login.
        User.broadcastUserChanged(eventLogin, eventOid);
        setResult(RESULT_OK);
        if (!TextUtils.isEmpty(redirectUrl)) {
            try {
                // A redirect that resolves to no screen is only logged; the login still counts and
                // the screen closes.
                startActivity(new IntentBuilder().buildIntentFromUrl(this, redirectUrl));
            } catch (NullIntentException e) {
                CCLogger.warn(TAG, "onSignedIn", "No screen for " + redirectUrl);
            }
        }
        finish();
    }

    /**
     * A login the selected event requires cannot be skipped: leaving it goes back to the event
     * directory.
     */
    @Override
    public void onBackPressed() {
        // Any pending action that waited for this login is dropped whenever the user backs out.
        AuthenticationHelper.clearPendingLoginAction();
        // Only a required login for the event that is still selected blocks going back into it;
        // all other logins just close.
        if (loginRequired && !TextUtils.isEmpty(eventOid) && eventOid.equals(Event.getSelectedEventOid())) {
            Intent directory = new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, "nx://eventDirectory");
            if (directory != null) {
                // CLEAR_TOP removes the screens above the directory, so back does not return into
                // the event that needs the login.
                directory.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(directory);
            }
            finish();
            return;
        }
        super.onBackPressed();
    }

    private void showError(@StringRes int message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    private void setBusy(boolean busy) {
        // The progress indicator and the enabled inputs always change together, so both show the
        // same request state.
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!busy);
        emailField.setEnabled(!busy);
        passwordField.setEnabled(!busy);
    }
}
