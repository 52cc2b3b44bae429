/*
 * Handles PubNub subscription events, acting only on message events and ignoring all other kinds.
 * Each payload is parsed as JSON and unwrapped from a "nameValuePairs" object when present.
 * Payloads with "text" become a Message passed to the listener with their channel. Any other
 * payload is read as a TargetedMessage; NEW_CHANNEL ones start a coroutine that refreshes
 * subscriptions, requests a channel for sender and receiver, and reports its name to the listener.
 * JSON errors are logged and the message is dropped.
 */
package com.pelnenix.bearing.client.eventguide.messaging.callback

import android.os.Messenger

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingApiFactory
import com.pelnenix.bearing.client.eventguide.messaging.model.Message
import com.pelnenix.bearing.client.eventguide.messaging.model.TargetedMessage
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * serviceMessenger is only checked for null before a new channel is reported.
 */
class SubPnCallback(
    private val onMessageReceivedListener: MessagingService.IOnMessageReceived,
    private val serviceMessenger: Messenger?
) : SubscribeCallback() {

    override fun status(pubnub: PubNub, status: PNStatus) {}
    override fun presence(pubnub: PubNub, presence: PNPresenceEventResult) {}
    override fun signal(pubnub: PubNub, signal: PNSignalResult) {}
    override fun messageAction(pubnub: PubNub, messageAction: PNMessageActionResult) {}
    override fun user(pubnub: PubNub, user: PNUserResult) {}
    override fun space(pubnub: PubNub, space: PNSpaceResult) {}
    override fun membership(pubnub: PubNub, membership: PNMembershipResult) {}

    override fun message(pubnub: PubNub, message: PNMessageResult) {
        val channelId = message.channel
        val parsedMessage = try {
            val messageJson = message.message.toString()
            // For example, {"nameValuePairs":{"text":"hi"}} becomes {"text":"hi"}; an object
            // without that key is used as it is.
            val json = JSONObject(messageJson).let {
                if (it.has("nameValuePairs")) it.getJSONObject("nameValuePairs") else it
            }
            // A payload without "text" is treated as a targeted message, and the early return
            // keeps it away from onMessageReceived.
            if (!json.has("text")) {
                subscribeToNewMessageChannel(TargetedMessage(json))
                return
            }
            Message(channelId, json)
        } catch (e: JSONException) {
            CCLogger.error(TAG, "message", "failed to parse json in message", e)
            return
        }
        onMessageReceivedListener.onMessageReceived(parsedMessage, channelId)
    }

    private fun subscribeToNewMessageChannel(message: TargetedMessage) {
        val metaData = try {
            // Targeted messages of any other type are ignored without logging.
            if (message.messageType != TargetedMessage.TargetedMessageType.NEW_CHANNEL) {
                return
            }
            (message.metadata as TargetedMessage.NewChannelMetadata)
        } catch (e: JSONException) {
            CCLogger.error(TAG, "subscribeToNewMessageChannel", "Unable to handle targeted message = $message", e)
            return
        }

        // The network work runs on this scope, so the PubNub callback returns without waiting for
        // it.
        coroutineScope.launch {
            val messagingAPI = MessagingApiFactory.createMessagingAPI()
            val newChannel = withContext(Dispatchers.IO) {
                // Update subscriptions, then request the targeted channel
                messagingAPI.subscriptions?.let { onMessageReceivedListener.setSubscriptions(it) }
                // Subscriptions are refreshed first, then a channel is requested for the sender
                // and receiver oids; the result may be null.
                messagingAPI.requestChannel(listOf(metaData.senderOid, metaData.receiverOid))
            }
            val newChannelId = newChannel?.name
            // Only a non-empty channel name with a present messenger is reported; a null channel,
            // an empty name or no messenger just logs a warning.
            if (serviceMessenger != null && !newChannelId.isNullOrEmpty()) {
                onMessageReceivedListener.onNewChannelToSubscribe(newChannelId)
            } else {
                CCLogger.warn(TAG, "subscribeToNewMessageChannel", "Unable to request history for undefined targeted channel.")
            }
        }
    }

    companion object {
        private const val TAG = "SubPnCallback"
    }

    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope for later messages.
     * Launches start on Default and switch to IO for the API calls.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName(javaClass.simpleName))

}
