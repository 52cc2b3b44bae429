/*
 * A bound service that takes requests from clients and sends download results back to every
 * registered client, all through Messengers. Both handlers share one HandlerThread looper, so the
 * client list is only touched on that thread. ServiceHandler registers and unregisters clients and
 * passes requests 3 to 7 to EventDownloadManager. The service is itself a manager callback. Each
 * report is wrapped in an EventDownloadResponse and posted to responseMessenger, and
 * ResponseHandler then copies it to every client.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * Service that receives download requests and relays download results to registered clients.
 */
public class EventDownloadService extends Service implements EventDownloadCallback {

    /**
     * Also used as the name of the handler thread.
     */
    private static final String TAG = EventDownloadService.class.getSimpleName();

    /**
     * Keeps track of all current registered clients.
     */
    ArrayList<Messenger> clients = new ArrayList<>();

    /**
     * Messenger that handles messages from Activities
     */
    Messenger serviceMessenger = null;

    /**
     * Messenger that handles messages from EventDownloadManager
     */
    Messenger responseMessenger = null;

    Looper serviceLooper;

    class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Request codes are 1 register, 2 unregister, 3 and 4 task requests, 5 pause, 6 pause
            // all and 7 cancel. For 5 and 7, msg.obj must be the event oid as a String.
            switch (msg.what) {
                // register client
                case 1:
                    clients.add(msg.replyTo);
                    break;
                // unregister client
                case 2:
                    clients.remove(msg.replyTo);
                    break;
                // prepare event / big sync
                case 3:
                case 4:
                    EventDownloadRequest request = (EventDownloadRequest) msg.obj;
                    EventDownloadManager.getInstance().executeTask(request);
                    break;
                // pause
                case 5:
                    EventDownloadManager.getInstance().pauseDownload((String) msg.obj);
                    break;
                // pause all
                case 6:
                    EventDownloadManager.getInstance().pauseAllDownloads();
                    break;
                // cancel
                case 7:
                    EventDownloadManager.getInstance().cancelDownload((String) msg.obj);
                    break;
                // Unknown codes fall through to the default Handler behaviour.
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }


    class ResponseHandler extends Handler {
        public ResponseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Iterating backwards lets a dead client be removed without skipping the client after
            // it.
            for(int i = clients.size() - 1; i >= 0; i--) {
                try {
                    Messenger client = clients.get(i);
                    // Each client gets a fresh Message with the same what and obj, since a single
                    // Message instance cannot be queued more than once.
                    client.send(Message.obtain(null, msg.what, msg.obj));
                } catch (RemoteException e) {
                    // A RemoteException means the client's process or handler is gone, so it is
                    // dropped from the list.
                    clients.remove(i);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        // The looper is kept so onDestroy can quit it and end the thread.
        serviceLooper = thread.getLooper();

        // To receive requests from Activities
        serviceMessenger = new Messenger(new ServiceHandler(serviceLooper));

        // To aggregate and send responses to all registered Activities
        responseMessenger = new Messenger(new ResponseHandler(serviceLooper));

        // Registered here and removed in onDestroy, so reports stop once the service is destroyed.
        EventDownloadManager.getInstance().addCallback(this);
    }

    @Override
    public void onDestroy() {
        serviceLooper.quit();
        EventDownloadManager.getInstance().removeCallback(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind to the request messenger; responses reach them through the replyTo
        // messenger they register with code 1.
        return serviceMessenger.getBinder();
    }

    @Override
    public void onDownloadProgressUpdate(int downloadType, int preparingEventStage, @NonNull String eventOid) {
        if(responseMessenger != null) {
            // Two levels of Message: the inner one has the stage as what, and the outer one has
            // the download type as what and the response as obj. Example: the big sync download
            // finishing arrives with outer what 2 and inner what 3.
            Message message = Message.obtain(null, preparingEventStage);
            EventDownloadResponse.Builder builder = new EventDownloadResponse.Builder();
            builder.eventOid(eventOid);
            builder.message(message);
            try {
                responseMessenger.send(Message.obtain(null, downloadType, builder.build()));
            } catch (RemoteException e) {}
        }
    }

    @Override
    public void onDownloadCompleted(int downloadType, int status, @NonNull String eventOid, ArrayList<String> completedActivities, boolean isUserInitiated) {
        if(responseMessenger != null) {
            try {
                EventDownloadResponse.Builder builder = new EventDownloadResponse.Builder();
                builder.eventOid(eventOid);
                builder.isUserInitiated(isUserInitiated);
                // For completion, the inner what is the status and the inner obj is the completed
                // activities list.
                builder.message(Message.obtain(null, status, completedActivities));
                responseMessenger.send(Message.obtain(null, downloadType, builder.build()));
            } catch (RemoteException e) {}
        }
    }

    @Override
    public void onDownloadFailed(int downloadType, int failureLevel, @NonNull String eventOid, @Nullable Exception e, boolean isUserInitiated) {
        if(responseMessenger != null) {
            try {
                EventDownloadResponse.Builder builder = new EventDownloadResponse.Builder();
                builder.eventOid(eventOid);
                builder.isUserInitiated(isUserInitiated);
                // Only the failure level is sent on; the exception itself never reaches clients.
                builder.message(Message.obtain(null, failureLevel));
                responseMessenger.send(Message.obtain(null, downloadType, builder.build()));
            } catch (RemoteException exception) {}
        }
    }
}
