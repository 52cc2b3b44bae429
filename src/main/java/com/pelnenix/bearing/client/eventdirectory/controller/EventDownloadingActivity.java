/*
 * Shows progress while a bound service downloads one event, then opens it. onStart binds the
 * service and registers a DownloadReceiver. 300 ms later a background task waits on a latch that
 * the service connection releases, and only then sends the download request as a Message. The
 * receiver calls back onDownloadStart, onDownloadComplete or onDownloadError. Completion records
 * the event as opened, may ask for the notification permission and starts SplashController with
 * the event before finishing. Going back, or a download error, resets the data center to its
 * default, going back also cancels the download through the service, and onStop undoes the binding
 * and the registration.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.Manifest;
import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;
import com.pelnenix.bearing.analytics.facts.CCDirectoryActionFact;
import com.pelnenix.bearing.analytics.facts.CCDirectoryActionItem;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CheckAccessTokenExpiry;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventdirectory.view.DownloadProgressBar;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.view.util.ProgressUtil;
import com.cvent.analytics.CoreAnalyticsFact;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

@Instrumented
public class EventDownloadingActivity extends BaseGameActivity implements IScreenLockable, ManagedPermissionActivity, DownloadReceiver.DownloadReceiverDelegate
{
    static final String TAG = EventDownloadingActivity.class.getSimpleName();
    /**
     * Request code under which the notification permission result is routed back through
     * permissionManager to the delegate built in onDownloadComplete.
     */
    private static final int PUSH_PERMISSION_REQUEST = 1;

    private DownloadReceiver broadcastReceiver;
    private PermissionManager permissionManager;

    /**
     * Set and cleared by serviceConnection, so it is non-null only while the service is connected;
     * every send checks it first.
     */
    Messenger eventDownloadService;
    boolean eventDownloadServiceBound;
    private TrackedParameterContext metricContext;

    /**
     * Starts at count 1 and is opened by onServiceConnected; unbindEventDownloadService swaps in a
     * fresh closed latch so a later start waits for the next connection.
     */
    CountDownLatch countDownLatch = new CountDownLatch(1);
    /**
     * Created on the main thread, so the delayed initializer runnable runs there; onStop removes
     * it if it has not run yet.
     */
    private final Handler initializerHandler = new Handler();
    private String eventOid;
    private LightWeightEvent lightWeightEvent;
    private EventDownloadRequest request;

    public static Intent buildEventDownloadingIntent(@NonNull Context context, EventDownloadRequest request, TrackedParameterContext metricContext){
        Intent intent = new Intent(context, EventDownloadingActivity.class);
        intent.putExtra("eventDownloadRequest", request);
        intent.putExtra("metricContext", metricContext);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        updateLockState();
        setContentView(R.layout.event_downloading_layout);

        permissionManager = new PermissionManager(this);

        // A missing request leaves lightWeightEvent and eventOid null, so the progress bar gets a
        // null oid and the hint text is blank.
        request = getIntent().getParcelableExtra("eventDownloadRequest");
        if(request != null){
            lightWeightEvent = com.pelnenix.bearing.client.model.LightWeightEvent.fromJSON(request.getEventJSON());
            eventOid = request.getEventOid();
        }
        metricContext = (TrackedParameterContext)getIntent().getSerializableExtra("metricContext");

        DownloadProgressBar progressIndicator = findViewById(R.id.downloading_progress_bar);
        progressIndicator.setOid(eventOid);
        updateEventName();

        findViewById(R.id.cancel_download).setOnClickListener(view -> onBackPressed());

        showSpinner();
    }

    private void showSpinner() {
        // Non-custom builds hide the default spinner and show the alternate one; custom builds
        // keep the layout as inflated.
        if (!ApplicationDelegate.isCustomApp()) {
            findViewById(R.id.progress_spinner).setVisibility(View.GONE);
            findViewById(R.id.attendee_hub_progress_spinner).setVisibility(View.VISIBLE);
        }
    }

    private void updateEventName() {
        TextView eventNameTextView = findViewById(R.id.downloading_progress_hint);
        String eventName = (lightWeightEvent != null) ? lightWeightEvent.getName() : null;
        // A null event or an empty name clears the hint rather than showing the help text with a
        // blank name in it.
        if(!TextUtils.isEmpty(eventName)){
            eventNameTextView.setText(getString(R.string.event_loading_downloading_help_text, eventName));
        }else{
            eventNameTextView.setText("");
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        stylingProgressBar(findViewById(R.id.downloading_progress_bar));
    }

    private void stylingProgressBar(ProgressBar progressBar) {
        // Returns quietly when the layout has no such view.
        if (progressBar == null) return;
        ProgressUtil.themeIndeterminateProgressBarWithAppTheme(progressBar);
        // The track is tinted light grey and the filled part the app button color, both with
        // SRC_IN, so the tint replaces the drawable's own colors while keeping its shape.
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.cc_light_grey)));
        progressBar.setProgressBackgroundTintMode(PorterDuff.Mode.SRC_IN);
        progressBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.app_button_color)));
        progressBar.setProgressTintMode(PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void updateLockState()
    {
        ScreenLocker.updateLockState(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        AndroidUtility.dismissKeyboard(this);
        // Binding and receiver registration here are undone in onStop, so each visible period has
        // one binding and one receiver.
        bindEventDownloadService();
        registerEventDownloadBroadcastReceiver();

        CCAnalyticsExtentions.trackFact(() -> new CCDirectoryActionFact(new CCDirectoryActionItem(null, "event", eventOid, null, null)));
        // The initializer is built inside the delayed runnable, so it captures whichever latch is
        // current 300 ms later; it then waits off the main thread for the connection before
        // sending the request.
        initializerHandler.postDelayed(() -> AsyncTaskInstrumentation.executeOnExecutor(new DownloadServiceInitializer(), AsyncTask.THREAD_POOL_EXECUTOR, request), 300);

        // The offline dialog appears without stopping the binding or the pending send.
        if(!NetworkAvailabilityCheck.isOnline()){
            showDeviceOfflineDialog();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Drops the initializer if onStop comes within the 300 ms delay, so no request is sent for
        // a stopped activity.
        initializerHandler.removeCallbacksAndMessages(null);
        unbindEventDownloadService();
        unregisterEventDownloadBroadcastReceiver();
    }

    private void bindEventDownloadService()
    {
        Intent intent = new Intent(this, EventDownloadService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindEventDownloadService()
    {
        // Only a connected service is unbound; the flag is cleared and a new closed latch is set
        // before unbinding.
        if(eventDownloadServiceBound) {
            eventDownloadServiceBound = false;
            countDownLatch = new CountDownLatch(1);
            unbindService(serviceConnection);
        }
    }

    @Override
    public PermissionManager getPermissionManager()
    {
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Forwarding lets permissionManager match the request code and call the delegate's granted
        // or denied method.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void showDeviceOfflineDialog() {
        AlertDialogFragment.DialogOnClickListener listener = new AlertDialogFragment.DialogOnClickListener()
        {
            @Override
            public void doPositiveClick(AlertDialogFragment alertDialogFragment)
            {
                onBackPressed();
            }
        };

        // A dialog already under this tag, such as one restored after recreation, only gets the
        // new listener, because the old listener refers to the previous activity instance; no
        // second dialog is shown.
        AlertDialogFragment alertDialogFragment = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag("dialogTagDeviceOffline");

        if (alertDialogFragment != null)
        {
            alertDialogFragment.setDelegate(listener);
            return;
        }

        alertDialogFragment = AlertDialogFragment.newInstance();
        alertDialogFragment.setArguments(
                getString(R.string.directory_offline_download_event_modal_header),
                getString(R.string.directory_offline_download_event_modal_message),
                getString(R.string.universal_ok)
        );
        alertDialogFragment.setDelegate(listener);
        // Not cancelable, so the only way out is OK, which goes back and so cancels the download.
        alertDialogFragment.setCancelable(false);
        alertDialogFragment.show(getSupportFragmentManager(), "dialogTagDeviceOffline");
    }

    private void showDownloadErrorDialog()
    {
        AlertDialogFragment.DialogOnClickListener listener = new AlertDialogFragment.DialogOnClickListener()
        {
            @Override
            public void doPositiveClick(AlertDialogFragment alertDialogFragment)
            {
                onBackPressed();
            }
        };

        // Same reuse of an existing tagged dialog as in showDeviceOfflineDialog.
        AlertDialogFragment alertDialogFragment = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag("dialogTagDownloadFailed");

        if (alertDialogFragment != null)
        {
            alertDialogFragment.setDelegate(listener);
            return;
        }

        alertDialogFragment = AlertDialogFragment.newInstance();
        // The title is empty; only the failure message and OK are shown.
        alertDialogFragment.setArguments("",
                getString(R.string.directory_event_file_download_fail_message),
                getString(R.string.universal_ok));
        alertDialogFragment.setDelegate(listener);
        alertDialogFragment.setCancelable(false);
        alertDialogFragment.show(getSupportFragmentManager(), "dialogTagDownloadFailed");
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            eventDownloadService = new Messenger(service);
            eventDownloadServiceBound = true;

            // Releases the initializer waiting in doInBackground; if that task has not started
            // yet, its later await returns at once.
            countDownLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // With the messenger cleared, later sends and cancels skip the service.
            eventDownloadService = null;
            eventDownloadServiceBound = false;
        }
    };

    private void registerEventDownloadBroadcastReceiver(){
        // Unregistering first keeps at most one receiver registered if this runs twice without
        // onStop in between.
        unregisterEventDownloadBroadcastReceiver();
        broadcastReceiver = new DownloadReceiver(this, "event");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, broadcastReceiver.getIntentFilter());
    }

    @Override
    public void onDownloadStart(JSONObject json) {
        // When the JSON parses, the name from the download replaces the one from the request;
        // otherwise the earlier name stays.
        Event event = Event.fromJSON(json);
        if (event != null) {
            lightWeightEvent = LightWeightEvent.fromEvent(event);
        }
        updateEventName();
    }

    @Override
    public void onDownloadUpdate(JSONObject json, int progress) {}

    @Override
    public void onDownloadComplete(JSONObject json) {
        // Tells observers of the events URI that the stored event list changed.
        getContentResolver().notifyChange(AppContentProvider.getEventsUri(), null);
        Event event = Event.fromJSON(json);

        // The banner position is reset to 0 and the event is marked as opened before it becomes
        // the selected event.
        PreferencesHelper.setCurrentBannerIndexForEvent(event.getOid(), 0);
        PreferencesHelper.setHasEventOpenedBefore(eventOid, true);
        NotificationSyncHelper.registerForEventNotifications(eventOid);

        Event.setSelectedEvent(event);
        // Unregistered before any permission prompt, so no further download broadcasts reach this
        // activity while it waits for the answer.
        unregisterEventDownloadBroadcastReceiver();
        if (NotificationSyncHelper.hasRegisteredForPush()) {
            openDownloadedEvent(event);
            return;
        }
        // Until the user was asked, the first event opened asks for the notification permission
        // (Android 13+); the answer turns push on or off, then the event opens.
        PermissionDelegate pushDelegate = new PermissionDelegate(this, Manifest.permission.POST_NOTIFICATIONS) {
            @Override
            public void onPermissionGranted() {
                NotificationSyncHelper.enablePushNotifications(true);
                openDownloadedEvent(event);
            }

            @Override
            public void onPermissionDenied() {
                // The base denied handling runs first, then push is turned off, and the event
                // still opens.
                super.onPermissionDenied();
                NotificationSyncHelper.enablePushNotifications(false);
                openDownloadedEvent(event);
            }
        };
        // Below Android 13 there is no runtime permission for notifications, so the granted path
        // runs at once, enabling push and opening the event.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            pushDelegate.onPermissionGranted();
        } else {
            permissionManager.requestPermission(PUSH_PERMISSION_REQUEST, Manifest.permission.POST_NOTIFICATIONS, pushDelegate);
        }
    }

    private void openDownloadedEvent(Event event) {
        final Intent intent = new Intent(this, SplashController.class);
        intent.putExtra("com.pelnenix.activeEvent", event);
        startActivity(intent);
        AuthenticationHelper.checkUserAccess(EventDownloadingActivity.this);
        CheckAccessTokenExpiry.checkWhileOnline();
        // Finishing removes this screen, so leaving the event does not return to the download
        // progress.
        finish();
    }

    @Override
    public void onDownloadError(Exception e) {
        // Any error resets the data center; a NetworkErrorException is treated as being offline
        // and all other errors get the generic failure dialog.
        HostProviderManager.resetDataCenterToDefault();
        if(e instanceof NetworkErrorException){
            showDeviceOfflineDialog();
        }else{
            showDownloadErrorDialog();
        }
    }

    private void unregisterEventDownloadBroadcastReceiver() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    final void sendEventPrepareFailedBroadcast(String eventOid)
    {
        // Announces locally, with the event oid, that the request could not be handed to the
        // service.
        Intent eventDownloadFailedIntent = new Intent("com.pelnenix.event.DownloadError");
        eventDownloadFailedIntent.putExtra("EventDownloadService.Extra.EventOid", eventOid);
        LocalBroadcastManager.getInstance(this).sendBroadcast(eventDownloadFailedIntent);
    }

    @SuppressLint("StaticFieldLeak")
    public class DownloadServiceInitializer extends AsyncTask<EventDownloadRequest, Integer, Void>
    {
        /**
         * Read when the task is constructed, so a later swap of countDownLatch in
         * unbindEventDownloadService does not change which latch this task waits on.
         */
        private final CountDownLatch latch = countDownLatch;

        @Override
        protected Void doInBackground(EventDownloadRequest... eventDownloadRequests)
        {
            try
            {
                // Blocks this pool thread, not the main thread, until onServiceConnected counts
                // the latch down.
                latch.await();
            }
            catch(InterruptedException e)
            {
                // continue regardless of exception
            }

            // Only the first request is used; onStart passes exactly one.
            sendMessageToEventDownloadService(eventDownloadRequests[0]);
            return null;
        }
    }

    protected void sendMessageToEventDownloadService(@NonNull EventDownloadRequest eventDownloadRequest)
    {
        // With no connected service the request is dropped without notice.
        if(eventDownloadService != null)
        {
            // The request is carried as the message obj under code 3.
            Message fetchMessage = Message.obtain(null, 3, eventDownloadRequest);
            try {
                eventDownloadService.send(fetchMessage);
            } catch (RemoteException e) {
                // A failed send is reported as a download error for this event.
                sendEventPrepareFailedBroadcast(eventOid);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Cancelling before super sends the cancel message while the service may still be bound;
        // super then finishes the activity.
        cancelDownload();
        super.onBackPressed();
    }

    private void cancelDownload(){
        if(lightWeightEvent == null)
        {
            // Only a warning: the metric below is still logged, with a null event.
            CCLogger.warn(TAG,"Cancelling download without LightWeightEvent present");
        }
        AnalyticsEngine.logEventDirectoryMetrics(metricContext, TrackedActionType.EVENT_DIRECTORY_ACTION, lightWeightEvent, TrackedParameterValue.EVENT_ACTION_CANCEL);

        if(eventDownloadService != null){
            // The cancel is sent under code 7 with the event oid as obj.
            Message m = Message.obtain(null, 7, eventOid);
            try {
                eventDownloadService.send(m);
            }catch (RemoteException | NullPointerException e){
                // errors are ignored, the user has asked to cancel the download
            }
        }
        // Reset even when no service was connected, so cancelling always returns to the default
        // data center.
        HostProviderManager.resetDataCenterToDefault();
    }

    @Override
    public void finish()
    {
        // Covers every finish path, including back and a successful open, so the receiver is
        // removed as soon as the activity finishes rather than at onStop.
        unregisterEventDownloadBroadcastReceiver();
        super.finish();
    }
}
