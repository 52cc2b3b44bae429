/*
 * Offers three styles of HTTP call that share one set of per-instance clients. The request
 * builders (get, put, post, delete and patch) only ask the Volley-backed factory for an
 * HttpRequest, and get and delete first turn their data into URL query parameters. The deprecated
 * synchronous methods block on CompassSyncVolleyClient. The deprecated callback methods hand off
 * to CompassAsyncVolleyClient and turn any exception thrown while starting into a HubError for the
 * callback. uploadJpeg goes through OkHttp, and the file downloads go through the async client's
 * getFile. A lazily built, resettable shared instance supplies the factory that recreateRequest
 * uses to rebuild stored requests.
 */
package com.pelnenix.bearing.net.httpclient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.android.volley.DefaultRetryPolicy;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class CompassHttpClient
{
    private static final String TAG = CompassHttpClient.class.getSimpleName();


    /**
     * Each instance owns its own sync client, async client and factory, all created with it.
     * Global headers from the header constructor are copied into the two clients only.
     */
    private final CompassSyncVolleyClient syncHttpClient = new CompassSyncVolleyClient();
    private final CompassAsyncVolleyClient compassAsyncVolleyClient = new CompassAsyncVolleyClient();
    private final CompassHttpRequestFactory requestFactory = new VolleyHttpRequestFactory();

    /**
     * Built by getInstance and cleared by reinitialize. Code that already holds the old instance
     * keeps using it.
     */
    private static CompassHttpClient instance;

    /**
     * Leaves every field at its initializer. getInstance uses this form, so the shared instance
     * never carries custom global headers.
     */
    protected CompassHttpClient()
    {
    }

    /**
     * Constructor associating a custom set of global headers for requests started via this object.
     */
    public CompassHttpClient(@Nullable HttpHeaders globalHeaders)
    {
        this();
        if (globalHeaders != null)
        {
            // Only the first value of each header name is copied. Because the sync client's map
            // already holds defaults such as User-Agent and Accept, a global header with the same
            // key replaces that default there.
            for (String headerName : globalHeaders.keySet())
            {
                CompassHttpClient.this.compassAsyncVolleyClient.addHeader(headerName, globalHeaders.getFirst(headerName));
                CompassHttpClient.this.syncHttpClient.headers.put(headerName, globalHeaders.getFirst(headerName));
            }
        }
    }

    public static CompassHttpClient getInstance()
    {
        CompassHttpClient client = instance;   // read once: reinitialize() may drop it on another thread meanwhile
        if (client == null)
        {
            // The locked re-check means two threads that both saw null build only one client;
            // reinitialize takes the same lock.
            synchronized (CompassHttpClient.class)
            {
                if (instance == null)
                {
                    instance = new CompassHttpClient();
                }
                client = instance;
            }
        }
        return client;
    }

    public static void reinitialize()
    {
        synchronized (CompassHttpClient.class)
        {
            // The next getInstance then builds a fresh client, whose sync headers take the user
            // agent and default locale current at that moment.
            instance = null;
        }
    }

    // Helper Methods

    @NonNull
    public HttpRequest get(@NonNull String url, @Nullable JSONObject params, @Nullable JSONObject headers)
    {
        // The params go into the URL query, for example {"q":"abc"} adds one q parameter with
        // value abc, and they are also handed to the factory as the request data.
        return requestFactory.createRequest(com.android.volley.Request.Method.GET, convertDataToParams(url, params), params, headers);
    }

    @NonNull
    public HttpRequest put(@NonNull String url, @Nullable JSONObject putData, @Nullable JSONObject headers)
    {
        // Unlike get and delete, the URL is passed unchanged and the JSON is left to the factory
        // as body data.
        return requestFactory.createRequest(com.android.volley.Request.Method.PUT, url, putData, headers);
    }

    @NonNull
    public HttpRequest post(@NonNull String url, @Nullable JSONObject postData, @Nullable JSONObject headers)
    {
        return requestFactory.createRequest(com.android.volley.Request.Method.POST, url, postData, headers);
    }

    @NonNull
    public HttpRequest delete(@NonNull String url, @Nullable JSONObject query, @Nullable JSONObject headers)
    {
        return requestFactory.createRequest(com.android.volley.Request.Method.DELETE, convertDataToParams(url, query), query, headers);
    }

    @NonNull
    public HttpRequest patch(@NonNull String url, @Nullable JSONObject bodyData, @Nullable JSONObject headers)
    {
        return requestFactory.createRequest(com.android.volley.Request.Method.PATCH, url, bodyData, headers);
    }


    /**
     * Returns url unchanged for a null or empty query. Each key becomes a query parameter: a
     * string value is added once, and a JSONArray adds one parameter per element under the same
     * name, so {"id":["1","2"]} adds id twice. Any other value type, such as a number, boolean,
     * object or JSON null, throws a JSONException that is logged, and that key is skipped while
     * the remaining keys are still added. A failure partway through an array keeps the elements
     * already appended.
     */
    @NonNull
    private String convertDataToParams(@NonNull String url, @Nullable JSONObject query)
    {
        if (query == null || query.length() <= 0)
        {
            return url;
        }

        CompassUriBuilder compassUriBuilder = new CompassUriBuilder(url);
        JSONArray params = query.names();
        for (int i = 0; i < params.length(); i++)
        {
            try
            {
                String paramName = params.getString(i);
                Object paramVal = query.get(paramName);

                if (paramVal instanceof JSONArray)
                {
                    JSONArray values = (JSONArray) paramVal;
                    for (int j = 0; j < values.length(); j++)
                    {
                        compassUriBuilder.appendQueryParameter(paramName, values.getString(j));
                    }
                }
                else if (paramVal instanceof String)
                {
                    compassUriBuilder.appendQueryParameter(paramName, (String) paramVal);
                }
                else
                {
                    throw new JSONException("Unexpected param " + paramVal);
                }
            } catch (JSONException e)
            {
                CCLogger.error(TAG, "delete", "Error formatting data as query params", e);
            }
        }

        return compassUriBuilder.toString();
    }

    // Synchronous Methods

    /**
     * @deprecated use get(...) and waitForResponse()
     */
    @Deprecated()
    @WorkerThread
    public CompassHttpResult synchronousGet(String url)
    {
        if (syncHttpClient == null)
        {
            CCLogger.warn(TAG, "synchronousGet", "synchronous client not initialized");
            return null;
        }
        // Blocks the calling thread on the sync client, which makes a single 8 s attempt, so this
        // must run off the main thread.
        return syncHttpClient.getWithResult(url);
    }

    /**
     * @deprecated use put(...) and waitForResponse()
     */
    @Deprecated()
    @WorkerThread
    public CompassHttpResult synchronousPut(String url, JSONObject content)
    {
        if (syncHttpClient == null)
        {
            CCLogger.warn(TAG, "synchronousPut", "synchronous client not initialized");
            return null;
        }
        return syncHttpClient.putWithResult(url, content);
    }

    /**
     * @deprecated use post(...) and waitForResponse()
     */
    @Deprecated()
    @WorkerThread
    public CompassHttpResult synchronousPost(String url, JSONObject content)
    {
        if (syncHttpClient == null)
        {
            CCLogger.warn(TAG, "synchronousPost", "synchronous client not initialized");
            return null;
        }
        return syncHttpClient.postWithResult(url, content);
    }

    /**
     * @deprecated use delete(...) and waitForResponse()
     */
    @Deprecated()
    @WorkerThread
    public CompassHttpResult synchronousDelete(String url, JSONObject content)
    {
        if (syncHttpClient == null)
        {
            CCLogger.warn(TAG, "synchronousGet", "synchronous client not initialized");
            return null;
        }
        // Here DELETE sends content as a body, unlike delete(...), which moves its data into the
        // URL.
        return syncHttpClient.deleteWithResult(url, content);
    }

    // Asynchronous Methods

    @Deprecated()
    public void get(String url, HttpClientResultCallback callback)
    {
        try {
            // Exceptions thrown while the request is being started are caught here and reported
            // through the callback on this same thread, so callback must not be null. Failures
            // that happen later are not handled here.
            compassAsyncVolleyClient.get(url, callback);
        } catch (Exception e) {
            CCLogger.error(TAG,
                    "get",
                    String.format("Error making HTTP GET request. url = %s, callback = %s. Error message = %s",
                            url, callback, e.getLocalizedMessage()),
                    e
            );
            // e is never null here, so parseError always returns a HubError: CONNECT_EXCEPTION for
            // IO failures and GENERIC_EXCEPTION for anything else.
            callback.didFinishWithError(parseError(e));
        }
    }

    @Deprecated()
    public void post(String url, JSONObject postData, HttpClientResultCallback callback)
    {
        try {
            compassAsyncVolleyClient.post(url, postData, callback);
        } catch (Exception e) {
            CCLogger.error(TAG,
                    "post",
                    String.format("Error url = %s, postData = %s, callback = %s. Error message = %s",
                            url, postData, callback, e.getLocalizedMessage()),
                    e
            );
            callback.didFinishWithError(parseError(e));
        }
    }

    @Deprecated()
    public void put(String url, JSONObject putData, HttpClientResultCallback callback)
    {
        try {
            compassAsyncVolleyClient.put(url, putData, callback);
        } catch (Exception e) {
            CCLogger.error(TAG,
                    "put",
                    String.format("Error url = %s, putData = %s, callback = %s. Error message = %s",
                            url, putData, callback, e.getLocalizedMessage()),
                    e);
            callback.didFinishWithError(parseError(e));
        }
    }

    /**
     * Sends data as a multipart POST through OkHttp rather than Volley and reports back on
     * OkHttp's callback thread. When options holds a params object, every param becomes a form
     * field and the file part is named "file", with params' key as its filename (an empty string
     * when key is absent). Without params, the part is named "data" with filename "profile.png".
     * The file is always labelled application/octet-stream.
     */
    public void uploadJpeg(String url, byte[] data, JSONObject options, final HttpClientResultCallback callback)
    {
        MediaType mediaType = MediaType.parse("application/octet-stream");
        // A missing options object, or a params entry that is not a JSON object, reads as null.
        JSONObject params = options != null ? options.optJSONObject("params") : null;
        String filePartName = "data";
        if (params != null) {
            filePartName = "file";
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        // Pull out params if they exist, and add them to the multipart builder
        if (params != null) {
            for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                String key = it.next();
                try {
                    // Values are read as strings. A field rejected by getString or by the builder
                    // is dropped, and the other fields still go out.
                    builder.addFormDataPart(key, params.getString(key));
                } catch (JSONException | IllegalArgumentException e) {
                    // Ignore any invalid form parts
                }
            }
        }

        // Add the file
        builder.addFormDataPart(filePartName, params != null ? params.optString("key") : "profile.png",
                RequestBody.create(data, mediaType));

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(builder.build());

        // Only these three headers are set, so global headers held by the sync and async clients
        // do not reach uploads.
        requestBuilder.addHeader("Accept-Encoding", "gzip");
        requestBuilder.addHeader("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        requestBuilder.addHeader("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);

        Request request = (Request) OkHttp3Instrumentation.build((Request.Builder) requestBuilder);

        //Setup timeout times
        final OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(15000, TimeUnit.MILLISECONDS)
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .build();

        // The OkHttpClient just built is new for each upload, with 15 s connect and read timeouts,
        // so uploads share no connection pool or settings with other requests.
        Call call = (Call) OkHttp3Instrumentation.newCall((OkHttpClient) httpClient, request);

        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e)
            {
                HubError hubError = new HubError();
                // Only a SocketTimeoutException, such as hitting either 15 s limit, maps to
                // IMAGE_UPLOAD_TIMEOUT; every other IO failure becomes GENERIC_EXCEPTION.
                if (e instanceof SocketTimeoutException)
                    hubError.setStatusCode(HubError.HubErrorCode.IMAGE_UPLOAD_TIMEOUT);
                else
                    hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                hubError.setHubErrorMessage(e.getLocalizedMessage());
                callback.didFinishWithError(hubError);
            }

            @Override public void onResponse(Call call, Response response)
                    throws IOException
            {
                try
                {
                    // Any HTTP status, including 4xx and 5xx, reaches didFinishRequest with the
                    // body as text. Only a failure while reading the body becomes an error.
                    final String responseContent = response.body().string();
                    Map<String, List<String>> headerMultiMap = response.headers().toMultimap();
                    HttpHeaders httpHeaders = new HttpHeaders();
                    for (String key : headerMultiMap.keySet())
                    {
                        // Each header keeps only its first value, so a repeated header such as
                        // Set-Cookie loses its later values, and a name with no values maps to an
                        // empty string.
                        String value = null;
                        List<String> multiValue = headerMultiMap.get(key);
                        if (multiValue != null && multiValue.size() > 0)
                            value = multiValue.get(0);
                        else
                            value = "";

                        httpHeaders.set(key, value);
                    }
                    CallbackResponse callbackResponse = new CallbackResponse(response.code(), httpHeaders, responseContent);
                    callback.didFinishRequest(response.code(), httpHeaders, callbackResponse);
                } catch (IOException e)
                {
                    HubError hubError = new HubError();
                    hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                    hubError.setHubErrorMessage(e.getLocalizedMessage());
                    callback.didFinishWithError(hubError);
                }
            }
        });
    }

    /**
     * Returns null for a null throwable. Every IOException, including the DNS, socket and timeout
     * subclasses tested first, maps to CONNECT_EXCEPTION, and anything else maps to
     * GENERIC_EXCEPTION. No message is set on the error.
     */
    private static HubError parseError(Throwable e)
    {
        HubError hubError = null;
        if (e != null)
        {
            hubError = new HubError();
            if (e instanceof UnknownHostException)
            {
                hubError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            }
            else if (e instanceof SocketException)
            {
                hubError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            }
            else if (e instanceof SocketTimeoutException)
            {
                hubError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            }
            else if (e instanceof IOException) // general case
            {
                hubError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            }
            else
            {
                hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
            }
        }
        return hubError;
    }

    public void getFileAsync(String fileUrl, Map<String, String> headers, final HttpClientResultCallback<byte[]> callback)
    {
        compassAsyncVolleyClient.getFile(fileUrl, headers, callback, null);
    }

    public void getLargeFileAsync(String fileUrl, Map<String, String> headers, final HttpClientResultCallback<byte[]> callback)
    {
        // The first attempt gets 15 s. With Volley's default single retry and multiplier of 1, the
        // retry gets 30 s, because Volley adds the current timeout times the multiplier before
        // each retry.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        compassAsyncVolleyClient.getFile(fileUrl, headers, callback, retryPolicy);
    }

    public static HttpRequest recreateRequest(HttpRequestDetails requestDetails)
    {
        // Uses the shared instance's factory, creating that instance if needed. HttpRetryTask
        // calls this to replay cached entries.
        return getInstance().requestFactory.createRequest(requestDetails);
    }
}
