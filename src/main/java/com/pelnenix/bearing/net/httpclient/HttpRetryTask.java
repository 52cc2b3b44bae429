/*
 * Replays stored failed HTTP requests for one event on a background timer. startRetryTask stops
 * any previous schedule and starts a daemon Timer that runs the task at once and then every 60 s;
 * the timer and task sit in static fields shared by all callers. On each pass, while the device is
 * online, the task sends the stored requests one at a time on the timer thread and passes each
 * outcome to its named callback on the main thread. It then deletes the entry.
 */
package com.pelnenix.bearing.net.httpclient;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

import java.util.Timer;
import java.util.TimerTask;

public class HttpRetryTask extends TimerTask
{
    private static final String TAG = HttpRetryTask.class.getSimpleName();

    private static Timer retryTimer;
    private static HttpRetryTask retryTask;

    private final String eventOid;
    private Handler callbackHandler;

    public HttpRetryTask(@NonNull String eventOid)
    {
        this.eventOid = eventOid;
        // The handler is bound to the main looper, so each CallbackIntention is processed on the
        // main thread rather than on the timer thread.
        this.callbackHandler = new Handler(Looper.getMainLooper(), message ->
        {
            CallbackIntention callbackIntention = (CallbackIntention)message.obj;
            callbackIntention.process();
            return true;
        });
    }

    public static void startRetryTask(@NonNull String eventOid)
    {
        if (retryTimer != null)
            stopRetryTask();

        // The odds are VERY low that we would be concurrently modifying these two static globals here
        // Worst case we waste some cycles, so nbd
        retryTimer = new Timer(true);
        retryTask = new HttpRetryTask(eventOid);
        // A daemon timer does not keep the process alive. A delay of 0 runs the first pass right
        // away, and a period of 60000 repeats it every minute.
        retryTimer.schedule(retryTask, 0, 60000L);
    }

    public static void stopRetryTask()
    {
        if (retryTask != null)
        {
            // The task and its timer are both cancelled, so no further passes run and the timer's
            // thread ends.
            retryTask.cancel();
            retryTask = null;
        }
        if (retryTimer != null)
        {
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    @Override
    public void run()
    {
        // Retries need network access
        if (!NetworkAvailabilityCheck.isOnline())
            return;

        for (CachedHttpRetry retry : CachedHttpRetry.entries(ApplicationDelegate.getContext(), eventOid))
        {
            HttpRequest request = CompassHttpClient.recreateRequest(retry);
            // Blocks the timer thread until the replayed request finishes, so entries are sent
            // strictly one after another.
            HttpResult result = request.waitForResponse();
            HttpDispatch.Callback callback = HttpDispatch.getCallbackFromName(retry.callbackClassName());
            // When the callback asks for a retry, the entry is kept and the loop stops, so this
            // entry and all later ones wait for the next 60 s pass.
            if (result instanceof ErrorHttpResult && (callback != null && callback.shouldRetry(request, (ErrorHttpResult) result)))
            {
                // We got back an error, but the callback is telling us to retry. Go back to waiting.
                // TODO: Log statistics point here.
                break;
            }

            // If no callback is found for the stored name, the result is dropped, but the entry is
            // still deleted below.
            if (callback != null)
                this.callbackHandler.sendMessage(Message.obtain(this.callbackHandler, 0, new CallbackIntention(callback, request, result)));

            retry.delete(ApplicationDelegate.getContext());
        }
    }

    private static class CallbackIntention
    {
        private HttpDispatch.Callback callback;
        private HttpRequest request;
        private HttpResult result;

        CallbackIntention(HttpDispatch.Callback callback, HttpRequest request, HttpResult result)
        {
            this.callback = callback;
            this.request = request;
            this.result = result;
        }

        /**
         * Only error and JSON results reach the callback; any other HttpResult is ignored.
         * Exceptions from the callback are logged, so they do not escape into the main-thread
         * handler.
         */
        void process()
        {
            try
            {
                if (this.result instanceof ErrorHttpResult)
                {
                    this.callback.onError(this.request, (ErrorHttpResult)this.result, true);
                }
                else if (this.result instanceof JsonHttpResult)
                {
                    this.callback.onComplete(this.request, (JsonHttpResult)this.result, true);
                }
            }
            catch (Exception e)
            {
                CCLogger.error(TAG, "processCallback", "Crash in network response handler", e);
            }
        }
    }
}
