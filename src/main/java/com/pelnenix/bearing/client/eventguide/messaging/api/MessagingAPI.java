package com.pelnenix.bearing.client.eventguide.messaging.api;

import java.util.List;

/**
 * Abstraction layer to hide messaging service details
 *
 * e.g. Currently the Messaging service is based on PubNub, don't want the app to know that.
 *
 */
public interface MessagingAPI {
    /**
     * Subscriptions carry the credentials, the channels and the targeted channel for the current
     * user.
     */
    MessagingSubscriptions getSubscriptions();
    MessagingChannel requestChannel(List<String> recipients);
	/**
	 * The timestamp is passed as a string, unlike the milliseconds used for the message model.
	 */
	boolean carbonCopy(String from, String to, String type, String body, String channel, String timestamp);
	boolean block(String fromUserOid, String toUserOid, boolean setting);
}
