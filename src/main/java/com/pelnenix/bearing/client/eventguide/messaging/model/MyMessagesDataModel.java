package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The inbox's data: the last known history of each conversation, one per channel. Each
 * conversation is shown by its newest message, newest conversation first; a conversation with
 * pending (unread) messages shows its message as unread.
 */
public class MyMessagesDataModel {

    private final Map<String, MessageHistory> histories = new LinkedHashMap<>();

    public synchronized void clearData() {
        histories.clear();
    }

    public synchronized void appendData(List<MessageHistory> data) {
        if (data == null) {
            return;
        }
        for (MessageHistory history : data) {
            if (history != null && history.getChannel() != null) {
                histories.put(history.getChannel(), history);
            }
        }
    }

    public synchronized int getCount() {
        return histories.size();
    }

    public synchronized List<InboxItem> getInboxItems() {
        List<InboxItem> items = new ArrayList<>();
        for (MessageHistory history : histories.values()) {
            List<Message> messages = history.getMessages();
            if (messages.isEmpty()) {
                continue;
            }
            Message last = messages.get(messages.size() - 1);
            last.setRead(PendingNotificationsCount.getCount(history.getChannel()) == 0);
            items.add(new InboxItem(last));
        }
        Collections.sort(items);
        return items;
    }
}
