/*
 * Handles the broadcast sent when a push notification is selected. The payload Bundle is parsed
 * into a Notification on a background thread. Then, on the main thread, the push is logged to
 * analytics and its event becomes the selected event. Its content opens either directly or through
 * the login redirect when the event requires login.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Date;

@Instrumented
public class PushNotificationSelectedReceiver extends BroadcastReceiver {

    private static final String TAG = PushNotificationSelectedReceiver.class.getSimpleName();

    private boolean DEBUG = false;

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Without this extra the broadcast is ignored.
        final Bundle pushData = intent.getBundleExtra("extraPushNotification");

        if (null != pushData) {
            AsyncTaskInstrumentation.execute(new NamedAsyncTask<Void, Void, Notification>() {
                @Override
                protected Notification doNamedInBackground() {
                    Notification result = null;

                    try {
                        // Any exception from parsing is caught and logged, leaving result null for
                        // onPostExecute to reject.
                        result = Notification.fromBundle(pushData);
                    } catch (Exception e) {
                        CCLogger.error(TAG, "openNotification", String.format("Error converting push notification into a JSON Object. context = %s, PushMessage = %s. Error message = %s", PushNotificationSelectedReceiver.this, pushData.get("message"), e.getLocalizedMessage()), e);
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Notification notification) {

                    if (null == notification) {

                        CCLogger.error(TAG, "openNotification", "Error - notification JSON could not be converted to usable object.");
                        return;
                    }

                    String eventOid = notification.getEventOid();

                    // Pushes without an event oid are dropped, because the event must be selected
                    // below.
                    if (TextUtils.isEmpty(eventOid)) {
                        CCLogger.warn(TAG, "openNotification", "event oid was null. Ignoring notification");
                        return;
                    }

                    Date publishedAt = notification.getPublishedAt();
                    String nxUrl = notification.getNxUrl();

                    Event associatedEvent = SyncObject.findFirstByOid(Event.class, eventOid);
                    // An empty short name is used when the event is not stored locally; the push
                    // is still opened.
                    AnalyticsEngine.logPushEvent(nxUrl, eventOid, associatedEvent != null ? associatedEvent.getShortName() : "");

                    // These log lines run only when DEBUG is true, and it is initialised to false.
                    if (DEBUG) {
                        CCLogger.log(TAG, "openNotification", String.format("Notification = %s, publishedAt = %s opened at %s", notification, publishedAt, new Date()));
                    }

                    if (DEBUG) {
                        CCLogger.log(TAG, "openNotification", "Opening notification with nxUrl = " + nxUrl);
                    }



                    // Built before the event is selected; it keeps the looked-up event, which may
                    // be null, together with the oid and nxUrl for opening the content.
                    PushNotificationPostAction postAction = new PushNotificationPostAction(associatedEvent, eventOid , nxUrl);
                    Event.setSelectedEvent(eventOid);

                    // with the event selected, require login if needed before opening the content
                    if (AuthenticationHelper.isUserRequiredToLogInForSelectedEvent()) {
                        // The post action is handed to the login redirect instead of being run
                        // here.
                        AuthenticationHelper.redirectToLoginPage(eventOid, postAction, true);
                    } else {
                        postAction.openURLContent(context);
                    }
                }
            }, new Void[0]);
        }
    }
}
