/*
 * Performs blocking JSON HTTP calls. A subclass supplies the endpoint through getUrl. requestJson
 * builds a Volley request from the optional body, the HTTP method and the headers map given to the
 * constructor, queues it on the shared NetworkQueue, and waits on a RequestFuture for the reply.
 * Every failure path logs and returns null, so callers treat null as no response.
 * setAccessTokenHeader is a static helper that subclasses call before construction to put the
 * current player's token into the map they later pass in.
 */
package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public abstract class JSONRequester {
    public static final String TAG = "JSONRequester";

    /**
     * Headers added to every request. This is null after the no-arg constructor, and then no
     * headers are added.
     */
    private Map<String, String> headers;

    public JSONRequester() {
    }

    public JSONRequester(Map<String, String> headers) {
        this.headers = headers;
    }

    @Nullable
    public JSONObject requestJson() {
        return requestJson(null, null);
    }

    @Nullable
    public JSONObject requestJson(@Nullable JSONObject request) {
        return requestJson(request, null);
    }

    public JSONObject requestJson(@Nullable Integer httpMethod) {
        return requestJson(null, httpMethod);
    }

    /**
     * POST, GET, PUT, and DELETE are supported
     *
     * @param httpMethod The type of request
     * @return JSONObject
     */
    @Nullable
    public JSONObject requestJson(@Nullable JSONObject request, @Nullable final Integer httpMethod) {
        // getUrl is evaluated on each request, so a subclass can build the URL from its own fields
        // as long as it sets them before calling requestJson.
        String url = getUrl();

        if (TextUtils.isEmpty(url)) {
            CCLogger.warn(TAG, "requestJson", "Unable to request json - url is not defined.");
        } else if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            // The future acts as both the success and the error listener. A response completes it,
            // and a Volley error makes get throw ExecutionException, which is logged below.
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            NetworkQueue.CCJsonObjectRequest jsonRequest;
            // When httpMethod is null, the constructor without a method is used, so
            // CCJsonObjectRequest picks the method itself.
            if (httpMethod != null) {
                jsonRequest = new NetworkQueue.CCJsonObjectRequest(httpMethod, url, request, future, future);
            } else {
                jsonRequest = new NetworkQueue.CCJsonObjectRequest(url, request, future, future);
            }
            // Volley neither serves nor stores this request from its cache, so each call reaches
            // the server.
            jsonRequest.setShouldCache(false);
            if (headers != null && !headers.isEmpty()) {
                jsonRequest.addAllHeaders(headers);
            }

            NetworkQueue.getInstance().addToRequestQueue(jsonRequest);

            try {
                // Blocks the calling thread for up to 30 seconds. The returned object is the
                // parsed response body.
                return future.get(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                CCLogger.error(TAG, "requestJson", "Unable to request json from " + url + " - request was interrupted.", e);
            } catch (ExecutionException e) {
                CCLogger.error(TAG, "requestJson", "Unable to request json from " + url + " - error during execution.", e);
            } catch (TimeoutException e) {
                CCLogger.error(TAG, "requestJson", "Unable to request json from " + url + " - network request timed out after 30 seconds.", e);
            }
        } else {
            CCLogger.warn(TAG, "requestJson", "Unable to request json from " + url + " - network is not available.");
        }

        return null;
    }

    public abstract String getUrl();

    /**
     * Helper method that will set the Access-Token header value to be that of the current player.
     *
     * @param resolver A resolver giving access to the database
     * @param eventOid The event's oid
     * @param headers  A map containing the headers used with the Volley request
     * @return True if the current player was found and the headers updated; false otherwise.
     */
    protected static boolean setAccessTokenHeader(@NonNull ContentResolver resolver, @NonNull String eventOid, Map<String, String> headers) {
        // Tries the in-memory current player first, then falls back to loading one from the
        // database for the given event.
        Player currentPlayer = Player.getCurrentPlayer();

        if (currentPlayer == null) {
            currentPlayer = Player.loadCurrentPlayer(resolver, eventOid);
        }

        if (currentPlayer == null) {
            // Removing the key stops a token left in a shared map by an earlier call from being
            // sent when no player can be found.
            headers.remove("Access-Token");
            return false;
        } else {
            headers.put("Access-Token", currentPlayer.getAccessToken());
            return true;
        }
    }
}
