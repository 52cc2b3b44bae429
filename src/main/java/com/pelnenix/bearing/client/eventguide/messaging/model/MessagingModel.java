package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.global.model.list.Model;

import java.util.List;

public class MessagingModel extends Model<List<Message>> {

    private MessageHistory history;
    private List<Message> messages;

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
    }

    @Override
    public boolean isEmpty() {
        return messages == null || messages.size() == 0;
    }

    public MessageHistory getHistory() {
        return history;
    }

}
