/*
 * Wraps one chat message as a JSON object whose text, sender_oid, receiver_oid, send_date and
 * event_oid fields are read and written through typed accessors. The channel and the read flag
 * live in plain fields outside the JSON. The sender and receiver getters turn any oid containing a
 * dash into the matching attendee's messaging id, so getType, getOtherOids, equals and hashCode
 * all compare resolved ids. Equality covers channel, event, sender, the set of receivers, text,
 * send date and direction relative to the current user.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class Message extends JSONObject {
    private static final String TAG = Message.class.getSimpleName();
    /**
     * Kept outside the JSON, so toString omits it; code that rebuilds a message from JSON must
     * supply the channel again.
     */
    private String channel;
    /**
     * Local flag only: it is not stored in the JSON and is not part of equals or hashCode.
     */
    private boolean read;

    /**
     * Reparses the given object's text, so the new message is a separate JSON object and later
     * changes to one do not show in the other.
     */
    public Message(String channel, JSONObject json) throws JSONException {
        super(json.toString());
        setChannel(channel);
    }

    /**
     * A null text, sender, receiver list or event is left out of the JSON, so the matching getter
     * later throws JSONException; the send date is always stored.
     */
    public Message(String channel, String text, String senderOid, List<String> receiverOids, long sendDate, String eventOid) throws JSONException {
        setChannel(channel);
        setText(text);
        setSenderOid(senderOid);
        setReceiverOids(receiverOids);
        setSendDate(sendDate);
        setEventOid(eventOid);
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Throws JSONException when no text was stored.
     */
    public String getText() throws JSONException{
        return getString("text");
    }

    public void setText(String text) throws JSONException {
        if (text != null) {
            put("text", text);
        }
    }

    public String getSenderOid() throws JSONException{
        String senderOid = getString("sender_oid");
        // An oid containing dashes is an attendee oid; resolve it to the attendee's messaging id.
        if (senderOid.contains("-")) {
            Attendee attendee = SyncObject.findFirstByOid(Attendee.class, senderOid);
            if(attendee != null) {
                senderOid = attendee.getMessagingId();
            } else {
                CCLogger.error(TAG, "getSenderOid", "Unable to retrieve sender oid/message_id");
                // An attendee that cannot be found gives an empty string instead of the raw oid,
                // so the sender then matches no user oid.
                senderOid = "";
            }
        }
        return senderOid;
    }

    public void setSenderOid(String senderOid) throws JSONException{
        if (senderOid != null) {
            put("sender_oid", senderOid);
        }
    }

    public List<String> getReceiverOids() throws JSONException {
        List<String> receiverOids = new ArrayList<>();
        // receiver_oid holds a bare string for one receiver and an array otherwise. A bare string
        // is wrapped in a one-element array so both forms go through the same loop.
        JSONArray receivers = this.optJSONArray("receiver_oid");
        if (receivers == null) {
            receivers = new JSONArray();
            receivers.put(this.getString("receiver_oid"));
        }
        for (int i = 0; i < receivers.length(); i++) {
            String receiver = receivers.getString(i);
            if (receiver.contains("-")) {
                Attendee attendee = SyncObject.findFirstByOid(Attendee.class, receiver);
                if(attendee != null) {
                    receiverOids.add(attendee.getMessagingId());
                } else {
                    // Receivers whose attendee cannot be found are dropped, so the returned list
                    // can be shorter than the stored array.
                    CCLogger.error(TAG, "getReceiverOid", "Unable to retrieve receiver oid/message_id");
                }
            } else {
                receiverOids.add(receiver);
            }
        }
        return receiverOids;
    }

    public void setReceiverOids(List<String> receiverOids) throws JSONException{
        if (receiverOids != null) {
            // One receiver is stored as a plain string; any other count, zero included, is stored
            // as an array.
            if (receiverOids.size() == 1) {
                put("receiver_oid", receiverOids.get(0));
            } else {
                JSONArray receiverList = new JSONArray();
                receiverOids.forEach(receiverList::put);
                put("receiver_oid", receiverList);
            }
        }
    }

    public long getSendDate() throws JSONException{
        return getLong("send_date");
    }

    public void setSendDate(long sendDate) throws JSONException{
        put("send_date", sendDate);
    }

    /**
     * Returns SENT only when the resolved sender equals the current user's oid. A missing sender,
     * or an attendee that could not be resolved (empty string), counts as RECEIVED.
     */
    public Type getType() {
        try {
            String senderOid = getSenderOid();
            if (senderOid != null && senderOid.equals(User.getInstance().getOid())) {
                return Type.SENT;
            }
        } catch (JSONException ignore) {
            // senderOid not returned. Assume it was a different user
            CCLogger.warn(TAG, "getType", "Unable to get type for unknown sender oid.");
        }

        return Type.RECEIVED;
    }

    public void setEventOid(String eventOid) throws JSONException {
        if (eventOid != null) {
            put("event_oid", eventOid);
        }
    }

    public String getEventOid() throws JSONException{
        return getString("event_oid");
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isRead() {
        return this.read;
    }


    /**
     * Returns the receivers plus the sender, with every copy of oid removed. For receivers [B, C]
     * and sender A, oid A gives [B, C], while oid D gives an empty list. It returns null if the
     * receivers cannot be read, and the receivers as read if only the sender is missing.
     */
    public List<String> getOtherOids(String oid) {
        List<String> oids = null;
        try {
            oids = getReceiverOids();
            oids.add(getSenderOid());
            if (oids.contains(oid)) {
                while(oids.contains(oid)) {
                    oids.remove(oid);
                }
            } else {
                // The given oid takes no part in this message.
                oids.clear();
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "getOtherOid", "Unable to determine other oid.", e);
        }
        return oids;
    }

    // hashcode should only be dependent on properties equal uses. see effective java.
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((channel == null) ? 0 : channel.hashCode());
        try {
            String eventOid = getEventOid();
            result = prime * result + ((eventOid == null) ? 0 : eventOid.hashCode());
        } catch (JSONException ignore) {}
        try {
            String senderOid = getSenderOid();
            result = prime * result + ((senderOid == null) ? 0 : senderOid.hashCode());
        } catch (JSONException ignore) {}
        try {
            List<String> receiverOids = getReceiverOids();
            // Sorting makes the same receivers in any stored order give the same hash, in line
            // with the set comparison in equals.
            Collections.sort(receiverOids);
            for (String rOid : receiverOids) {
                result = prime * result + ((rOid == null) ? 0 : rOid.hashCode());
            }
        } catch (JSONException ignore) {}
        try {
            String text = getText();
            result = prime * result + ((text == null) ? 0 : text.hashCode());
        } catch (JSONException ignore) {}
        try {
            // The cast keeps only the low 32 bits of the send date.
            result = prime * result + (int) getSendDate();
        } catch (JSONException ignore) {}

        // have to include sent/receive
        // in case sender and receiver are the same oid.
        result = prime * result + getType().getVal();

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (Message.class != obj.getClass()) {
            result = false;
        } else {
            Message other = (Message) obj;
            if (channel == null && other.channel != null) {
                result = false;
            } else if (channel != null && !channel.equals(other.channel)) {
                result = false;
            } else {
                // A field missing on either side makes getString or getLong throw; that exception
                // is caught below and reported as not equal.
                try {
                    if (getEventOid() == null && other.getEventOid() != null) {
                        result =  false;
                    } else if (!getEventOid().equals(other.getEventOid())) {
                        result =  false;
                    } else if (getSenderOid() == null && other.getSenderOid() != null) {
                        result =  false;
                    } else if (!getSenderOid().equals(other.getSenderOid())) {
                        result =  false;
                    } else if (!new HashSet<>(getReceiverOids()).equals(new HashSet<>(other.getReceiverOids()))) {
                        result =  false;
                    } else if (getText() == null && other.getText() != null) {
                        result =  false;
                    } else if (!getText().equals(other.getText())) {
                        result =  false;
                    } else if (getSendDate() != other.getSendDate()) {
                        result =  false;
                    } else {
                        // Direction is compared last, so a message a user sent to themselves and
                        // its received copy stay distinct.
                        result = getType().getVal() == other.getType().getVal();
                    }
                } catch (JSONException e) {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * The numeric values feed both equals and hashCode.
     */
    public enum Type {
        SENT(0),
        RECEIVED(1);

        private int val;

        Type(int type) {
            this.val = type;
        }

        public int getVal() {
            return val;
        }
    }
}
