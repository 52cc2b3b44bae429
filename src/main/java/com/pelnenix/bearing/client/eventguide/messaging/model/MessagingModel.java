package com.pelnenix.bearing.client.eventguide.messaging.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MessagingModel extends Model<List<Message>> {

    private static final String TAG = MessagingModel.class.getSimpleName();

    private MessageHistory history;
    private List<Message> messages;
    private String channel;
    private Runnable onChanged;

    public MessagingModel() {
    }

    public MessagingModel(String channel) {
        this.channel = channel;
    }

    /**
     * Run on the main thread whenever the messages were (re)loaded or one was appended.
     */
    public void setOnChangedListener(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    private void notifyChanged() {
        final Runnable listener = onChanged;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener);
        }
    }

    private String getChannel() {
        return channel != null ? channel : (history != null ? history.getChannel() : null);
    }

    /**
     * The history stored on the device for this conversation, or null.
     */
    public MessageHistory getFromLocal(Context context) {
        String name = getChannel();
        if (name == null) {
            return null;
        }
        MessageHistory local = new MessageHistory(name);
        try {
            return local.read() && local.isValid() ? local : null;
        } catch (Exception e) {
            CCLogger.warn(TAG, "getFromLocal", "Unable to read local history: " + e.getMessage());
            return null;
        }
    }

    /**
     * Stores the current history on the device (encrypted).
     */
    public void saveToLocal(Context context) {
        MessageHistory current = history;
        if (current == null || !current.isValid()) {
            return;
        }
        try {
            current.write();
        } catch (Exception e) {
            CCLogger.warn(TAG, "saveToLocal", "Unable to write local history: " + e.getMessage());
        }
    }

    /**
     * Joins the history read from the network with the one stored on the device: every message
     * once, oldest first, the time tokens spanning both. Returns the network history when nothing
     * is stored.
     */
    public MessageHistory mergeWithLocal(Context context, MessageHistory remote) {
        if (remote != null && channel == null) {
            channel = remote.getChannel();
        }
        MessageHistory local = getFromLocal(context);
        if (local == null || remote == null || !remote.isValid()) {
            if (remote != null && remote.isValid()) {
                return remote;
            }
            // nothing readable: start the conversation from an empty history
            return local != null || getChannel() == null ? local : MessageHistory.emptyHistory(getChannel());
        }
        Set<Message> merged = new LinkedHashSet<>(local.getMessages());
        merged.addAll(remote.getMessages());
        List<Message> sorted = new ArrayList<>(merged);
        sorted.sort((a, b) -> {
            try {
                return Long.compare(a.getSendDate(), b.getSendDate());
            } catch (JSONException e) {
                return 0;
            }
        });
        JSONArray messageArray = new JSONArray();
        for (Message message : sorted) {
            messageArray.put(message);
        }
        long start = Math.min(local.getStartToken().getValue(), remote.getStartToken().getValue());
        if (start == 0) {
            start = Math.max(local.getStartToken().getValue(), remote.getStartToken().getValue());
        }
        long end = Math.max(local.getEndToken().getValue(), remote.getEndToken().getValue());
        JSONArray historyArray = new JSONArray();
        historyArray.put(messageArray);
        historyArray.put(start);
        historyArray.put(end);
        return new MessageHistory(remote.getChannel(), historyArray.toString());
    }

    /**
     * Adds a message that arrived while the conversation is open (ignored when it belongs to
     * another conversation or is already shown) and stores the history.
     */
    public void appendMessages(Context context, Message message) {
        if (message == null) {
            return;
        }
        String name = getChannel();
        if (name != null && message.getChannel() != null && !name.equals(message.getChannel())) {
            return;
        }
        if (history != null && history.contains(message)) {
            return;
        }
        if (add(message)) {
            saveToLocal(context);
            notifyChanged();
        }
    }

    public void setHistory(MessageHistory mh) {
        // keep the current history when the new one has empty time tokens
        if (mh != null && history != null && history != mh) {
            MessageHistory.TimeToken startToken = mh.getStartToken();
            MessageHistory.TimeToken endToken = mh.getEndToken();

            if (startToken.getValue() == 0 && endToken.getValue() == 0) {
                return;
            }
        }

        this.history = mh;
    }

    private void loadFromHistory() {
        if (history == null) {
            return;
        }

        messages = history.getMessages();
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    private boolean isDuplicate(Message m) {
        if (getCount() > 0) {
            // Only the last message is compared, so an equal message deeper in the list is still
            // added.
            Message last = messages.get(getCount() - 1);

            if (last != null && last.equals(m)) {
                return true;
            }
        }

        return false;
    }

    public boolean add(Message m) {
        // Adding requires loaded messages and a history; the message goes to both, so they stay in
        // step.
        if (messages == null || history == null || m == null || isDuplicate(m)) {
            return false;
        }

        // add message to history, which also updates its end time token.
        history.add(m);

        // add to list of messages
        messages.add(m);

        return true;
    }

    @Override
    public Message getItem(int index) {
        return messages == null ? null : messages.get(index);
    }

    @Override
    public void loadWithMore(boolean isRefresh) {
        // A load already in progress makes this a no-op.
        if (isLoading()) {
            return;
        }

        setState(ModelState.loading);

        loadFromHistory();

        setState(ModelState.loaded);
        notifyChanged();
    }

    @Override
    public boolean isEmpty() {
        return messages == null || messages.size() == 0;
    }

    public MessageHistory getHistory() {
        return history;
    }

}
