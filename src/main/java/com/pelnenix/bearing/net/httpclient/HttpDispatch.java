package com.pelnenix.bearing.net.httpclient;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.util.CCLogger;

/**
 * Dispatched requests name their result handler by class, so that a stored request can find its
 * handler again after a restart (see CachedHttpRetry / HttpRetryTask).
 */
public final class HttpDispatch
{
    private static final String TAG = HttpDispatch.class.getSimpleName();

    private HttpDispatch()
    {
    }

    /**
     * Result handler of a dispatched request. Subclasses need a public no-arg constructor; a new
     * instance handles each result. The base class ignores results.
     */
    public static class Callback
    {
        public Callback()
        {
        }

        public void onComplete(@NonNull HttpRequestDetails request, @NonNull JsonHttpResult result, boolean background)
        {
        }

        public void onError(@NonNull HttpRequestDetails request, @NonNull ErrorHttpResult result, boolean background)
        {
        }

        /**
         * Whether a failed retryable request is kept to be sent again later. By default only
         * failures of the connection (offline, timeouts, no route) are retried.
         */
        public boolean shouldRetry(@NonNull HttpRequest request, @NonNull ErrorHttpResult result)
        {
            HubError error = result.error;
            if (error == null || error.getStatusCode() == null)
            {
                return false;
            }
            switch (error.getStatusCode())
            {
                case DEVICE_OFFLINE:
                case NETWORK_REQUEST_TIMEOUT:
                case GATEWAY_TIMEOUT:
                case CONNECT_EXCEPTION:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * A new handler of the named class, or null when the name is empty or the class cannot be
     * made.
     */
    @Nullable
    public static Callback getCallbackFromName(@Nullable String className)
    {
        if (TextUtils.isEmpty(className))
        {
            return null;
        }
        try
        {
            Class<?> clazz = Class.forName(className);
            if (Callback.class.isAssignableFrom(clazz))
            {
                return newCallback(clazz.asSubclass(Callback.class));
            }
        }
        catch (ClassNotFoundException e)
        {
            CCLogger.error(TAG, "getCallbackFromName", "No callback class " + className, e);
        }
        return null;
    }

    @Nullable
    static Callback newCallback(@NonNull Class<? extends Callback> clazz)
    {
        try
        {
            java.lang.reflect.Constructor<? extends Callback> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        }
        catch (Exception e)
        {
            CCLogger.error(TAG, "newCallback", "Cannot create callback " + clazz.getName(), e);
            return null;
        }
    }
}
