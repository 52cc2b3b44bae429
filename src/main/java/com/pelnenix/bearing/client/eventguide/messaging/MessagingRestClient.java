package com.pelnenix.bearing.client.eventguide.messaging;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions;
import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The messaging REST API of the app server (UrlType V3_MESSAGING), always for the selected event:
 * <ul>
 * <li>GET {@code …/subscriptions?event_oid=} → {@code {"results":{credentials…, "targeted_channel_id", "channels":[…]}}}</li>
 * <li>POST {@code …/channels} {@code {"event_oid","recipients":[ids]}} → {@code {"results":{channel}}}</li>
 * <li>POST {@code …/carbon_copy} {@code {"event_oid","from","to","type","body","channel","timestamp"}}</li>
 * <li>POST {@code …/block} {@code {"event_oid","from","to","block":bool}}</li>
 * <li>POST {@code …/social_stream} {@code {"event_oid","channel","message":{…}}}</li>
 * </ul>
 * Calls block; run them off the main thread.
 */
public class MessagingRestClient implements MessagingAPI {

    private static final String TAG = MessagingRestClient.class.getSimpleName();

    private String url(String path) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING);
        builder.appendPath(path);
        return builder.toString();
    }

    @Nullable
    private JSONObject get(String path) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING);
        builder.appendPath(path);
        String eventOid = Event.getSelectedEventOid();
        if (eventOid != null) {
            builder.appendQueryParameter("event_oid", eventOid);
        }
        return json(CompassHttpClient.getInstance().get(builder.toString(), null, null).waitForResponse());
    }

    @Nullable
    private JSONObject post(String path, JSONObject body) {
        try {
            body.put("event_oid", Event.getSelectedEventOid());
        } catch (JSONException ignored) {
        }
        return json(CompassHttpClient.getInstance().post(url(path), body, (JSONObject) null).waitForResponse());
    }

    @Nullable
    private static JSONObject json(HttpResult result) {
        if (result instanceof JsonHttpResult) {
            JsonHttpResult jsonResult = (JsonHttpResult) result;
            if (jsonResult.statusCode == 0 || (jsonResult.statusCode >= 200 && jsonResult.statusCode < 300)) {
                return jsonResult.json == null ? new JSONObject() : jsonResult.json;
            }
        }
        return null;
    }

    @Override
    @WorkerThread
    public MessagingSubscriptions getSubscriptions() {
        JSONObject result = get("subscriptions");
        if (result == null || result.optJSONObject("results") == null) {
            CCLogger.warn(TAG, "getSubscriptions", "no subscriptions from the server");
            return null;
        }
        return new MessagingSubscriptions(result);
    }

    @Override
    @WorkerThread
    public MessagingChannel requestChannel(List<String> recipients) {
        JSONObject body = new JSONObject();
        try {
            JSONArray ids = new JSONArray();
            if (recipients != null) {
                for (String id : recipients) {
                    ids.put(id);
                }
            }
            body.put("recipients", ids);
            JSONObject result = post("channels", body);
            JSONObject channel = result == null ? null : result.optJSONObject("results");
            return channel == null ? null : new MessagingChannel(channel);
        } catch (JSONException e) {
            CCLogger.error(TAG, "requestChannel", "Unable to request channel", e);
            return null;
        }
    }

    @Override
    @WorkerThread
    public boolean carbonCopy(String from, String to, String type, String body, String channel, String timestamp) {
        JSONObject json = new JSONObject();
        try {
            json.put("from", from);
            json.put("to", to);
            json.put("type", type);
            json.put("body", body);
            json.put("channel", channel);
            json.put("timestamp", timestamp);
        } catch (JSONException e) {
            return false;
        }
        return post("carbon_copy", json) != null;
    }

    @Override
    @WorkerThread
    public boolean block(String fromUserOid, String toUserOid, boolean setting) {
        JSONObject json = new JSONObject();
        try {
            json.put("from", fromUserOid);
            json.put("to", toUserOid);
            json.put("block", setting);
        } catch (JSONException e) {
            return false;
        }
        return post("block", json) != null;
    }

    /**
     * Posts a copy of a sent message to the event's compliance (social) stream.
     */
    @WorkerThread
    public boolean postMessageSocialStream(Message message) {
        if (message == null) {
            return false;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("channel", message.getChannel());
            json.put("message", new JSONObject(message.toString()));
        } catch (JSONException e) {
            return false;
        }
        return post("social_stream", json) != null;
    }
}
