package com.pelnenix.bearing.net.httpclient;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class NetworkQueue {

    private static NetworkQueue mInstance;
    private RequestQueue requestQueue;

    private NetworkQueue() {
        super();

        // Set up a disk cache and a network layer using OkHttp
        File cacheDir = new File(ApplicationDelegate.getContext().getCacheDir().getAbsolutePath() + "/http");
        // The disk cache is capped at 1024 * 1024 bytes, so 1 MiB of cached responses under the
        // app's cache directory in "http".
        DiskBasedCache cache = new DiskBasedCache(cacheDir, 1024 * 1024);


        BasicNetwork network = new BasicNetwork(new OkHttpStack());
        requestQueue = new RequestQueue(cache, network);
        // The queue has to be started before any request is added, or requests would sit in the
        // queue and never be dispatched.
        requestQueue.start();

        // The loader is created but never kept, so only its setup on the shared queue has any
        // effect. The LRU is sized by entry count, so it holds at most 20 bitmaps of any size.
        new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }


    /**
     * Synchronized so that concurrent first callers build only one queue, and so only one set of
     * dispatcher threads.
     */
    public static synchronized NetworkQueue getInstance() {
        if (mInstance == null) {
            mInstance = new NetworkQueue();
        }
        return mInstance;
    }


    public RequestQueue getRequestQueue() {
        return requestQueue;
    }


    /**
     * Returns a fresh HashMap when given null or an empty map, and otherwise writes into the
     * caller's map and returns that same instance. An empty map is replaced because it may be
     * immutable.
     */
    static Map<String, String> insertStandardHeaders(@Nullable Map<String, String> headers) {
        if (headers == null || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<>();
        }
        headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
        // Always put, even when the token is null, so the key is present with whatever value the
        // user holds.
        headers.put("Access-Token", User.getInstance().getAccessToken());

        String deviceUdid = WebServiceClientHelper.getInstance().getDeviceUdid();
        // Udid is left out entirely when unknown, unlike the Access-Token header above.
        if (deviceUdid != null) {
            headers.put("Udid", deviceUdid);
        }
        return headers;
    }


    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }


    /**
     * Fix any misconfigured charsets returned from the hub. The Content-Type header is lower-cased;
     * an ISO-8859-1 charset is replaced with UTF-8, and a header without a charset gets
     * "; charset=utf-8" appended, so the byte array is always decoded as UTF-8.
     *
     * @param networkResponse response whose Content-Type header is rewritten in place
     */
    static NetworkResponse modifyCharsetWithUtf8Fallback(@NonNull NetworkResponse networkResponse) {
        // Looked up by exact key first, because the header map's key case depends on the network
        // stack.
        String contentType = networkResponse.headers.get("Content-Type");

        // Fall back to the lower-case header name
        if (TextUtils.isEmpty(contentType)) {
            contentType = networkResponse.headers.get("Content-Type".toLowerCase(Locale.ROOT));
        }

        if (!TextUtils.isEmpty(contentType)) {
            // Lower-casing the whole value happens before the replace below, so a mixed-case
            // "Iso-8859-1" is still matched. For example, "Text/HTML; Charset=ISO-8859-1" becomes
            // "text/html; charset=utf-8".
            contentType = contentType.toLowerCase(Locale.ROOT);

            // A charset other than ISO-8859-1 is kept, only lower-cased. For example,
            // "charset=windows-1252" is not forced to UTF-8.
            if (contentType.contains("charset")) {
                contentType = contentType.replace("ISO-8859-1".toLowerCase(Locale.ROOT),
                        "UTF-8".toLowerCase(Locale.ROOT));
            } else {
                contentType = contentType + "; charset=" + "UTF-8".toLowerCase(Locale.ROOT);
            }

            // The rewritten value is always stored under "Content-Type", even when it was read
            // from the lower-case key. Both keys may then be present in a case-sensitive map.
            networkResponse.headers.put("Content-Type", contentType);
        }

        return networkResponse;
    }


    /**
     * Volley Request wrapper class to add CC specific default headers and provide access to http response details
     * and Headers.
     */
    public static class CallbackRequest extends JsonRequest<CallbackResponse> {

        /**
         * The initializer runs before the constructor body, so addDefaultHeaders below always
         * finds a non-null map and overwrites the shared values again.
         */
        private Map<String, String> headers = NetworkQueue.insertStandardHeaders(null);

        /**
         * Default constructor.
         *
         * @param method        HTTP method to be used
         * @param url           URL to fetch the JSON at
         * @param jsonRequest   An object to be used as the entire request body, or null
         * @param listener      Listener to receive the CallbackResponse response
         * @param errorListener Error listener, or null to ignore errors
         */
        CallbackRequest(int method, String url, String jsonRequest, Response.Listener listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
            addDefaultHeaders();
        }


        /**
         * Adds the default CC headers, including the device locale as Accept-Language.
         */
        private void addDefaultHeaders() {
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
            // Unlike insertStandardHeaders, this puts the Udid even when it is null.
            headers.put("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
            headers.put("Accept", "application/json");
            headers.put("Cache-Control", "no-cache");
            headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
            headers.put("Access-Token", User.getInstance().getAccessToken());

            // The locale form "en_US" becomes "en-US" here, which is the hyphenated tag style that
            // Accept-Language uses.
            Locale deviceLocaleSettings = Locale.getDefault();
            if (deviceLocaleSettings != null) {
                String language = deviceLocaleSettings.toString();
                if (language != null) {
                    language = language.replaceAll("_", "-");
                    headers.put("Accept-Language", language);
                }
            }
        }

        /**
         * @see com.android.volley.Request#getHeaders()
         */
        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        /**
         * Method adds all the passed header key/value pairs to this request's HTTP header collection.
         *
         * @param addHeaders to be added
         */
        public void addAllHeaders(Map<String, String> addHeaders) {
            // Called after construction, so caller values override the defaults with the same key.
            headers.putAll(addHeaders);
        }


        @Override
        protected Response<CallbackResponse> parseNetworkResponse(NetworkResponse response) {
            // Must run before parseCharset, which reads the header this rewrites. Otherwise the
            // body could be decoded as ISO-8859-1.
            modifyCharsetWithUtf8Fallback(response);

            String charset;
            try {
                // After the rewrite above, this yields UTF-8 whenever a Content-Type header was
                // present. When no header was present, Volley's own default still applies.
                charset = HttpHeaderParser.parseCharset(response.headers);
                String jsonString = new String(response.data, charset);
                HttpHeaders responseHeaders = new HttpHeaders();
                responseHeaders.setAll(response.headers);
                // Status code and all headers are passed through even on non-2xx responses that
                // Volley delivers as success.
                return Response.success(new CallbackResponse(response.statusCode, responseHeaders, jsonString), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }
    }


    /**
     * com.android.volley.toolbox.JsonObjectRequest wrapper class to set the standard http headers
     * and modify the charset in a returned header value when decoding the byte array. See {@link #modifyCharsetWithUtf8Fallback(NetworkResponse)}
     */
    public static class CCJsonObjectRequest extends JsonObjectRequest {
        private Map<String, String> headers;

        public CCJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
            // The field is still null at this point, so a new HashMap is always created per
            // request.
            headers = NetworkQueue.insertStandardHeaders(headers);
        }

        public CCJsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(url, jsonRequest, listener, errorListener);
            headers = NetworkQueue.insertStandardHeaders(headers);
        }

        /**
         * @see com.android.volley.Request#getHeaders()
         */
        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        /**
         * Method adds the passed header key/value pair to this request's HTTP header collection.
         *
         * @param key   of header element to be added
         * @param value of header element to be added
         */
        public void addHeader(String key, String value) {
            headers.put(key, value);
        }

        /**
         * Method adds all the passed header key/value pairs to this request's HTTP header collection.
         *
         * @param addHeaders to be added
         */
        public void addAllHeaders(Map<String, String> addHeaders) {
            headers.putAll(addHeaders);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            modifyCharsetWithUtf8Fallback(response);
            // The parent decodes with the charset from the now-rewritten header.
            return super.parseNetworkResponse(response);
        }
    }


    /**
     * com.android.volley.toolbox.StringRequest wrapper class to set the general CC http headers
     * and modify the charset in a returned header value when decoding the byte array.
     * See {@link #modifyCharsetWithUtf8Fallback(NetworkResponse)}
     */
    public static class CCStringRequest extends StringRequest {

        private Map<String, String> headers;

        public CCStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
            headers = NetworkQueue.insertStandardHeaders(headers);
        }

        public CCStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
            headers = NetworkQueue.insertStandardHeaders(headers);
        }


        /**
         * @see com.android.volley.Request#getHeaders()
         */
        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }


        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            modifyCharsetWithUtf8Fallback(response);
            return super.parseNetworkResponse(response);
        }
    }


    /**
     * Volley GET request with the standard CC headers that delivers the raw response bytes
     * to the listener.
     */
    public static class CCBinaryRequest extends Request<byte[]> {

        private Map<String, String> headers;
        private com.android.volley.Response.Listener<byte[]> listener;

        public CCBinaryRequest(String url,
                               Response.Listener<byte[]> listener,
                               Response.ErrorListener errorListener) {
            // Always a GET request, and the request has no body.
            super(Request.Method.GET, url, errorListener);
            this.listener = listener;
            headers = NetworkQueue.insertStandardHeaders(headers);
        }

        /**
         * @see com.android.volley.Request#getHeaders()
         */
        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            // Bytes are returned undecoded, so no charset rewrite is needed here.
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(byte[] response) {
            listener.onResponse(response);
        }
    }
}
