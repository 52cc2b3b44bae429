/*
 * Keeps the server's per-event push subscriptions in step with the device. It posts a subscription
 * for each downloaded event the user has opened, and sends DELETE requests to drop them. The
 * platform and token follow the push setting: with push on, the stored push token is sent as
 * ANDROID; otherwise the device UDID is sent as GENERIC. A successful subscribe stores the token
 * as the "apid" setting, which unsubscribes later use as their path key. Unsubscribes that cannot
 * be sent while offline, or that fail, wait in a shared locked queue and are flushed before the
 * next online unsubscribe; subscribing to an event drops its queued entry.
 */
package com.pelnenix.bearing.client.notifications;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.notifications.push.EventPushSubscription;
import com.pelnenix.bearing.client.notifications.push.PushNotificationManager;
import com.pelnenix.bearing.client.notifications.push.sns.SnsPushProvider;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSyncHelper {

    public static final String TAG = NotificationSyncHelper.class.getSimpleName();

    /**
     * Event oids awaiting a DELETE. The linked set keeps insertion order and holds each oid once,
     * however often it is queued. It is read and written only while holding lock, because network
     * error callbacks add to it as well as callers.
     */
    private static final Set<String> unsubscribeQueue = new LinkedHashSet<>();
    private static final Object lock = new Object();

    public enum NotificationPlatform {
        ANDROID,
        GENERIC
    }

    /**
     * Gets the device token for the given platform.
     *
     * @return String representing the device token.
     */
    @Nullable
    public static String getDeviceToken(NotificationPlatform pushPlatform) {
        String deviceToken = null;
        // ANDROID reads the stored push token and GENERIC reads the device UDID. Either may be
        // null, and registerForEventNotifications then skips the subscribe.
        switch (pushPlatform) {
            case ANDROID:
                deviceToken = PreferencesHelper.getPushToken();
                break;
            case GENERIC:
                deviceToken = WebServiceClientHelper.getInstance().getDeviceUdid();
                break;
            default:
                break;
        }
        return deviceToken;
    }

    public static boolean hasRegisteredForPush() {
        // True once the setting exists at all, even when it is saved as "0"; isPushEnabled below
        // checks its value instead.
        return AppSetting.settingForName("enablePushNotifs") != null;
    }

    public static boolean isPushEnabled() {
        return AppSetting.settingEnabledForKey("enablePushNotifs");
    }

    private static void subscribeToNotificationsAsPlatform(@NonNull final NotificationPlatform pushPlatform, @NonNull final String eventOid, @NonNull final String deviceToken, @Nullable String ident) {
        // drop any pending unsubscribe for this event, since we are subscribing to it again
        synchronized(lock) {
            // Without this, the next flush in sendQueuedUnsubscribes would delete the subscription
            // posted below.
            if (unsubscribeQueue.contains(eventOid)) {

                unsubscribeQueue.remove(eventOid);
            }
        }

        final JSONObject jsonToPost = new JSONObject();
        try {
            jsonToPost.put("format", "js");
            // Lower-cased here, for example "android"; the DELETE path sends the upper-cased form.
            jsonToPost.put("platform", pushPlatform.name().toLowerCase(Locale.US));
            jsonToPost.put("app_oid", CompassUriBuilder.getAppOid());
            jsonToPost.put("resource_type", "Event");
            jsonToPost.put("resource_oid", eventOid);
            jsonToPost.put("device_token", deviceToken);
            // The ident key is left out when there is neither a logged-in user nor an anonymous
            // event profile.
            if (!TextUtils.isEmpty(ident)) {
                jsonToPost.put("ident", ident);
            }
            CompassUriBuilder pushRegUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_NOTIFICATIONS);

            NetworkQueue.CCJsonObjectRequest request = new NetworkQueue.CCJsonObjectRequest(Request.Method.POST, pushRegUriBuilder.build().toString(), jsonToPost, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Store the device token as apid if none is stored or it has changed
                    String storedApid = AppSetting.settingValueForName("apid");
                    if(TextUtils.isEmpty(storedApid) || !storedApid.equalsIgnoreCase(deviceToken)) {
                        // The unsubscribe methods read this "apid" value, so
                        // unsubscribeFromNotifications returns false until one subscribe has
                        // succeeded.
                        AppSetting.saveSettingValueForName(deviceToken, "apid");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // networkResponse is null when no HTTP response arrived, so the two branches
                    // tell a server error from a connection failure; neither branch retries the
                    // subscribe.
                    final NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        CCLogger.error(TAG, "subscribeToNotificationsAsPlatform", String.format("onErrorResponse : Error on registering device with event center. platform %s, jsonToPost = %s, StatusCode = %s, Error Message = %s", pushPlatform, jsonToPost, networkResponse.statusCode, error.getMessage()));
                    } else {
                        CCLogger.error(TAG, "subscribeToNotificationsAsPlatform", String.format("onErrorResponse : Error connecting to server. platform %s, jsonToPost = %s, Error Message = %s", pushPlatform, jsonToPost, error.getMessage()));
                    }
                }
            });

            NetworkQueue.getInstance().addToRequestQueue(request);
        } catch (JSONException e) {
            // Only JSON building can fail here, and in that case the request is never queued.
            CCLogger.error(TAG, "subscribeToNotificationsAsPlatform", String.format("AsyncTask.doInBackground : Error on registering device with event center. platform %s, jsonToPost = %s, Error Message = %s", pushPlatform, jsonToPost, e.getMessage()), e);
        }
    }

    /**
     * Registers the device with the Event Center for notifications for all of the local events
     * that the user has downloaded.
     */
    public static void registerForEventNotifications() {
        List<Event> events = Event.getDownloadedEvents();

        // Bail out early if there's nothing to do:
        if (events.isEmpty()) {
            return;
        }

        // Each oid still passes the opened-before check in the single-event overload, so events
        // that were downloaded but never opened are skipped.
        for (Event event : events) {
            NotificationSyncHelper.registerForEventNotifications(event.getOid());
        }
    }

    public static boolean isAllowedPushRegistration(@NonNull final String eventOid) {
        // The subscribe path and both unsubscribe paths go through this gate, so an event never
        // opened on this device is never sent to the server in either direction.
        return PreferencesHelper.hasEventOpenedBefore(eventOid);
    }

    /**
     * Registers the device with the Event Center for notifications for a single event.
     *
     * @param eventOid The event we are downloading notifications for.
     */
    public static void registerForEventNotifications(@NonNull final String eventOid) {
        if (!isAllowedPushRegistration(eventOid)) {
            return; // bail out early if we haven't opened the event before.
        }
        final boolean pushEnabled = isPushEnabled();
        // Example: with push enabled the ANDROID push token is used; with push off, the GENERIC
        // device UDID is used, so the event is still subscribed while push is off.
        final String deviceToken = getDeviceToken(pushEnabled ? NotificationPlatform.ANDROID : NotificationPlatform.GENERIC);
        final String ident = fetchIdent(eventOid);
        // No token means no request, and the ident looked up above goes unused.
        if (deviceToken == null) {
            return;
        }

        if (pushEnabled) {
            subscribeToNotificationsAsPlatform(NotificationPlatform.ANDROID, eventOid, deviceToken, ident);
        } else {
            subscribeToNotificationsAsPlatform(NotificationPlatform.GENERIC, eventOid, deviceToken, ident);
        }
    }

    /**
     * Tries to locate the ident of the logged in user. If a user is logged in, returns app user ident, else
     * checks for presence of anonymous profile.
     * @param eventOid valid eventoid to check for an anon profile.
     * @return ident or null
     */
    @Nullable
    static String fetchIdent(String eventOid) {
        String ident = null;
        // A logged-in app user's ident takes precedence over any anonymous profile for the event;
        // with neither, null is returned and the subscribe omits ident.
        if (User.getInstance().isAuthenticatedAsAppUser()) {
            ident = User.getInstance().getIdent();
        } else if (UserProfile.hasProfileForEvent(eventOid)) {
            ident = UserProfile.getEventProfile(eventOid).getIdent();
        }
        return ident;
    }

    /**
     * Enables or disables push notifications
     */
    public static void enablePushNotifications(boolean isEnabled) {
        // mark push enabled within app settings
        AppSetting.saveSettingValueForName(isEnabled ? "1" : "0", "enablePushNotifs", true);

        // A new manager is built on each call. Enabling either starts listening or, if not yet
        // registered, registers and leaves the token callback to store the token and start
        // listening.
        PushNotificationManager pushManager = new PushNotificationManager(new SnsPushProvider(ApplicationDelegate.getContext()), new EventPushSubscription());
        if(isEnabled) {
            pushManager.enablePushNotifications();
        } else {
            pushManager.disablePushNotifications();
        }
    }

    /**
     * Unregisters the device with the Event Center for notifications for a single event.
     */
    public static boolean unsubscribeFromNotifications(String eventOid) {
        // Returns true only when requests were handed to the network queue. False covers a
        // never-opened event, no stored "apid", an empty oid, or being offline.
        if (!isAllowedPushRegistration(eventOid)) {
            return false; // bail out early if we haven't opened the event before.
        }

        String apid = AppSetting.settingValueForName("apid");
        if ((StringUtility.isNullOrEmpty(apid)) || (StringUtility.isNullOrEmpty(eventOid))){
            return false;
        }

        // Offline, the oid is only queued; it is sent by a later online call to this method, which
        // is the only place the queue is flushed.
        if  ( !NetworkAvailabilityCheck.isNetworkAvailable()) {
            synchronized(lock) {
                unsubscribeQueue.add(eventOid); // since we can't unsubscribe right now, add the eventOid to the queue of event oid's to unsubscribe.
                return false;
            }
        }

        // Older queued oids go out first, ahead of this event's own request.
        sendQueuedUnsubscribes();
        unsubscribeFromNotificationsWithoutQueueing(eventOid);
        return true;
    }

    private static void sendQueuedUnsubscribes() {
        List<String> pending;
        synchronized(lock) {
            // Copy and clear under the lock, then send outside it, so the error listener can
            // re-add failed oids without touching the list being iterated.
            pending = new ArrayList<>(unsubscribeQueue);
            unsubscribeQueue.clear();
        }
        for (String queuedOid : pending) {
            unsubscribeFromNotificationsWithoutQueueing(queuedOid);
        }
    }

    /**
     * Sends one DELETE immediately, keyed by the stored "apid" as a path segment. On failure the
     * oid goes back on the queue for the next online unsubscribeFromNotifications.
     */
    public static void unsubscribeFromNotificationsWithoutQueueing(String eventOid) {
        if (!isAllowedPushRegistration(eventOid)) {
            return; // bail out early if we haven't opened the event before.
        }
        String apid = AppSetting.settingValueForName("apid");
        // Chosen from the push setting at the time of this call.
        String platform = isPushEnabled() ? "android" : "generic";

        CompassUriBuilder pushRegUriBuilder = buildUnsubscribeNotificationUri(apid, eventOid, "Event");
        pushRegUriBuilder.appendQueryParameter("platform", platform.toUpperCase(Locale.US));
        pushRegUriBuilder.appendQueryParameter("app_oid", CompassUriBuilder.getAppOid());
        // Only a logged-in user's ident is sent here; unlike fetchIdent, no anonymous event
        // profile is consulted.
        String ident = User.getInstance().getIdent();
        if (!TextUtils.isEmpty(ident)) {
            pushRegUriBuilder.appendQueryParameter("ident", ident);
        }

        // A successful response needs no action, so this listener is empty.
        final Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CCLogger.error(TAG, "unsubscribeFromNotifications", String.format("delegate.didFinishWithError: Error error = %s", error));
                // This runs on the response thread and adds to the queue under lock.
                synchronized(lock) {
                    unsubscribeQueue.add(eventOid);
                }

            }
        };

        NetworkQueue.CCStringRequest stringRequest = new NetworkQueue.CCStringRequest(Request.Method.DELETE,pushRegUriBuilder.build().toString(), responseListener, errorListener);

        NetworkQueue.getInstance().addToRequestQueue(stringRequest);
    }

    protected static CompassUriBuilder buildSubscribeNotificationUri(String pathOrDeviceToken, String resourceOid, String resourceType) {
        return buildNotificationUri(pathOrDeviceToken, resourceOid, resourceType, true);
    }

    protected static CompassUriBuilder buildUnsubscribeNotificationUri(String pathOrDeviceToken, String resourceOid, String resourceType) {
        return buildNotificationUri(pathOrDeviceToken, resourceOid, resourceType, false);
    }

    /**
     * Subscribe URIs carry the token as a device_token query parameter, while unsubscribe URIs
     * carry it as an encoded path segment. Example: unsubscribing with apid "abc" and oid "e1"
     * appends the path "abc", then resource_oid=e1, resource_type=Event and format=js.
     */
    private static CompassUriBuilder buildNotificationUri(String pathOrDeviceToken, String resourceOid, String resourceType, boolean isSub) {

        CompassUriBuilder pushRegUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_NOTIFICATIONS);
        if(isSub) {
            pushRegUriBuilder.appendQueryParameter("device_token", pathOrDeviceToken);
        } else {
            pushRegUriBuilder.appendEncodedPath(pathOrDeviceToken);
        }
        pushRegUriBuilder.appendQueryParameter("resource_oid", resourceOid);
        pushRegUriBuilder.appendQueryParameter("resource_type", resourceType);
        pushRegUriBuilder.appendQueryParameter("format", "js");
        return pushRegUriBuilder;
    }
}
