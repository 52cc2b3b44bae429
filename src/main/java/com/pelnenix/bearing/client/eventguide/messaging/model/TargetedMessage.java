/*
 * Wraps a targeted message as JSON whose message_type string selects typed metadata. Only the new
 * channel type yields a metadata object, which exposes sender and receiver oids; every other type
 * gives null.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.newrelic.agent.android.instrumentation.Instrumented;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class TargetedMessage extends JSONObject {
    public TargetedMessage(JSONObject json) throws JSONException {
        super(json.toString());
    }

    public TargetedMessageType getMessageType() throws JSONException {
        // getString throws JSONException when message_type is absent.
        return TargetedMessageType.from(getString("message_type"));
    }

    public Metadata getMetadata() throws JSONException {
        if (getMessageType() == TargetedMessageType.NEW_CHANNEL) {
            return new NewChannelMetadata(getJSONObject("metadata"));
        }

        return null;
    }

    @Instrumented
    public static class NewChannelMetadata extends Metadata {
        public NewChannelMetadata(JSONObject json) throws JSONException {
            super(json.toString());
        }

        public String getSenderOid() throws JSONException {
            return getString("sender_oid");
        }

        public String getReceiverOid() throws JSONException {
            return getString("receiver_oid");
        }
    }

    public static abstract class Metadata extends JSONObject {
        public Metadata(String json) throws JSONException {
            super(json);
        }
    }

    public enum TargetedMessageType {
        NEW_CHANNEL ("new channel"),
        UNKNOWN ("unknown");

        String value;

        TargetedMessageType(String val) {
            value = val;
        }

        public String value() {
            return value;
        }

        public static TargetedMessageType from(String val) {
            // Any string other than the exact new channel value, null included, maps to UNKNOWN.
            if (NEW_CHANNEL.value().equals(val)) return NEW_CHANNEL;

            return UNKNOWN;
        }
    };
}
