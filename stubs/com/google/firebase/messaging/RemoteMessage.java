// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): one push message.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final String messageId;

    /**
     * Firebase builds messages with RemoteMessage.Builder, but this stub takes the data map
     * directly.
     */
    public RemoteMessage(Map<String, String> data) {
        this(data, null);
    }

    public RemoteMessage(Map<String, String> data, String messageId) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
        this.messageId = messageId;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getMessageId() {
        return messageId;
    }
}
