package com.pelnenix.bearing.net.httpclient;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One HTTP call, built by a CompassHttpRequestFactory. It is either awaited (waitForResponse, off
 * the main thread) or dispatched, in which case the result goes to a new instance of the given
 * HttpDispatch.Callback class. A request marked retryable for an event is stored when its handler
 * says the failure should be retried, and HttpRetryTask sends it again later.
 */
public abstract class HttpRequest implements HttpRequestDetails
{
    private final int method;
    private final String url;
    @Nullable
    private final Map<String, String> headers;
    @Nullable
    private final JSONObject body;
    @Nullable
    private final JSONObject context;
    private boolean highPriority;
    @Nullable
    private String retryEventOid;

    protected HttpRequest(int method,
                          @NonNull String url,
                          @Nullable Map<String, String> headers,
                          @Nullable JSONObject body,
                          @Nullable JSONObject context)
    {
        this.method = method;
        this.url = url;
        this.headers = headers != null ? new HashMap<>(headers) : new HashMap<>();
        this.body = body;
        this.context = context;
    }

    @Override
    public int httpMethod()
    {
        return method;
    }

    @NonNull
    @Override
    public String url()
    {
        return url;
    }

    @Nullable
    @Override
    public JSONObject body()
    {
        return body;
    }

    @Nullable
    @Override
    public JSONObject context()
    {
        return context;
    }

    /** The request's own headers; callers may add to them before sending. */
    @Nullable
    public Map<String, String> headers()
    {
        return headers;
    }

    public boolean isHighPriority()
    {
        return highPriority;
    }

    public void setHighPriority()
    {
        this.highPriority = true;
    }

    /** Marks the request to be kept and re-sent for the event when it fails and may be retried. */
    public void retryable(@Nullable String eventOid)
    {
        this.retryEventOid = eventOid;
    }

    /** Sends the request and blocks until its result. */
    @NonNull
    public abstract HttpResult waitForResponse();

    /** Sends the request; the result goes to a new instance of the class (null: the base Callback). */
    public abstract void dispatch(@Nullable Class<? extends HttpDispatch.Callback> clazz);

    protected void handleSuccess(@NonNull Class<? extends HttpDispatch.Callback> clazz, @NonNull JsonHttpResult result)
    {
        HttpDispatch.Callback callback = HttpDispatch.newCallback(clazz);
        if (callback != null)
        {
            callback.onComplete(this, result, false);
        }
    }

    protected void handleError(@NonNull final Class<? extends HttpDispatch.Callback> clazz, @NonNull ErrorHttpResult result)
    {
        HttpDispatch.Callback callback = HttpDispatch.newCallback(clazz);
        final String eventOid = retryEventOid;
        if (eventOid != null && !eventOid.isEmpty() && callback != null && callback.shouldRetry(this, result))
        {
            // Kept for HttpRetryTask, which reports the outcome to the callback when it resends.
            final HttpRequest request = this;
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() ->
                    CachedHttpRetry.cacheRequest(ApplicationDelegate.getContext(), eventOid, request, clazz));
            return;
        }
        if (callback != null)
        {
            callback.onError(this, result, false);
        }
    }
}
