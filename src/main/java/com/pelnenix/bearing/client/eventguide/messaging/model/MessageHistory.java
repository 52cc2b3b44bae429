/*
 * Holds one channel's message history as a JSON string of the form [[messages],start,end]. Each
 * time the string is set, the two time tokens are parsed from it again so they stay in step. A
 * history comes from a PubNub history result, a parcel, the stored file or emptyHistory, and add
 * appends a message and moves the end token to that message's time. The string is stored encrypted
 * in a file named after the channel, using a cipher from SecureKey under a key built from channel,
 * user and selected event. A failed read deletes both the file and that key's row in the
 * message_history table.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model;

import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.database.sqlite.SQLiteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.SecureKey;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.util.CCLogger;
import com.google.common.io.CharStreams;
import com.google.gson.JsonElement;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class MessageHistory extends SecureKey implements Parcelable {
    private static final String TAG = MessageHistory.class.getSimpleName();

    private String channel;
    /**
     * JSON text [[message objects],start,end]; changes go through setHistory so the tokens are
     * reparsed.
     */
    private String history;
    private TimeToken startToken;
    private TimeToken endToken;
    /**
     * Recomputed by every getMessages call; counts the messages whose sender is not the current
     * user.
     */
    private int receivedMessagesCount;
    /**
     * Travels in the parcel only and is not part of the stored file.
     */
    private String displayName;

    public MessageHistory(String channel) {
        this.setChannel(channel);
    }

    public MessageHistory(String channel, String history) {
        this.setChannel(channel);
        this.setHistory(history);
    }

    /**
     * Builds the [[messages],start,end] layout that isValid accepts, keeping only entries that are
     * JSON objects; a null result gives null.
     */
    public static String pnHistoryToString(PNHistoryResult result) {
        if (result == null) {
            return null;
        }

        List<PNHistoryItemResult> messages = result.getMessages();
        Long startToken = result.getStartTimetoken();
        Long endToken = result.getEndTimetoken();

        JSONArray messageHistory = new JSONArray();
        JSONArray messageArray = new JSONArray();
        for(int i = 0; i < messages.size(); i++) {
            JsonElement element = messages.get(i).getEntry();

            if (element.isJsonObject()) {
                JSONObject messageJson = null;
                try {
                    messageJson = new JSONObject(element.toString());
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "MessageHistory", "Unable to parse entry - " + messageHistory + " - " + e.getMessage());
                }
                messageArray.put(messageJson);
            }
        }

        messageHistory.put(messageArray);
        messageHistory.put(startToken);
        messageHistory.put(endToken);

        return messageHistory.toString();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Reads the three strings in the order writeToParcel wrote them: channel, history, display
     * name. A null history is not set, so no tokens are parsed.
     */
    public static final Creator<MessageHistory> CREATOR = new Creator<MessageHistory>() {
        @Override
        public MessageHistory createFromParcel(Parcel in) {
            MessageHistory history = new MessageHistory(in.readString());
            String text = in.readString();
            if (text != null) {
                history.setHistory(text);
            }
            history.setDisplayName(in.readString());
            return history;
        }

        @Override
        public MessageHistory[] newArray(int size) {
            return new MessageHistory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(channel);
        dest.writeString(history);
        dest.writeString(displayName);
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return this.channel;
    }

    public void setHistory(String history) {
        this.history = history;

        parseTimeTokens();
    }

    public String getHistory() {
        return this.history;
    }

    public boolean isValid() {
        // Accepts text such as [[{...}],150,160]: an outer array whose first element is an array,
        // followed by two unsigned integers. A negative token fails, and so does a line break
        // inside the messages, because . does not match line terminators by default.
        return history != null && history.matches("\\[\\[.*\\],(\\d)+,(\\d)+\\]");
    }

    private void parseTimeTokens() {
        // Invalid text leaves the previous tokens untouched, so they may still belong to an
        // earlier history.
        if (!isValid()) {
            CCLogger.warn(TAG, "parseTimeTokens", "Unable to parse time tokens - history is not properly formatted - " + history);
            return;
        }

        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(history);
            startToken = new TimeToken(jsonArray.getLong(1));
            endToken = new TimeToken(jsonArray.getLong(2));
        } catch (JSONException e) {
            CCLogger.warn(TAG, "parseTimeTokens", "Unable to parse time tokens from history - " + history + " - " + e.getMessage());
        }
    }

    @NonNull
    public List<Message> getMessages() {
        // The counter is reset on each call so that getReceivedMessagesCount sees a fresh count.
        receivedMessagesCount = 0;
        List<Message> messages = new ArrayList<Message>();

        if (!isValid()) {
            CCLogger.warn(TAG, "getMessages", "Unable to get messages for channel - history is not properly formatted - " + history);
            return messages;
        }

        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(history);
            JSONArray messageArray = jsonArray.getJSONArray(0);

            for (int i = 0; i < messageArray.length(); i++) {
                Object object = messageArray.get(i);

                if (object instanceof JSONObject) {
                    JSONObject messageJson = (JSONObject) object;
                    // An entry wrapped under nameValuePairs is replaced by its inner object before
                    // use.
                    if (messageJson.has("nameValuePairs")) {
                        messageJson = messageJson.getJSONObject("nameValuePairs");
                    }
                    Message message = new Message(channel, messageJson);
                    // getSenderOid resolves attendee oids first, so the current user's oid is
                    // compared with a messaging id.
                    if (!message.getSenderOid().equals(User.getInstance().getOid())) {
                        receivedMessagesCount++;
                    }
                    messages.add(message);
                } else {
                    CCLogger.warn(TAG, "getMessages", "Unable to process message = " + object);
                }
            }

        } catch (JSONException e) {
            // Any parse failure, including a missing sender_oid, ends the loop; the messages
            // parsed before it are still returned.
            CCLogger.error(TAG, "getMessages", "Unable to get messages from history - " + history + " - could not parse json", e);
        }

        return messages;
    }

    private void deleteKey(String keyName) {
        // Single quotes in the key name are doubled before it is placed in the statement.
        String deleteSQL = "DELETE FROM message_history WHERE key_name = '" + keyName.replace("'", "''") + "'";
        DatabaseQueryHelper queryHelper = getStorageManager().getDatabaseQueryHelper();
        try {
            // The instrumentation wrapper runs only when the helper is an SQLiteDatabase;
            // otherwise the helper's own execSQL runs. Failures are logged, not thrown.
            if (!((Object) queryHelper instanceof SQLiteDatabase)) {
                queryHelper.execSQL(deleteSQL);
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) queryHelper, deleteSQL);
            }
        } catch (SQLiteException e) {
            CCLogger.warn("MessageHistory, unable to delete param: " + e.getMessage());
        }
    }

    private String getFilePath() {
        // The channel name is used directly as the file name inside the app's files directory.
        return ApplicationDelegate.getContext().getFilesDir() + File.separator + channel;
    }

    /**
     * Replaces the whole file with the encrypted UTF-8 history. It returns without writing when no
     * cipher is available, and exceptions from opening or writing the file propagate to the
     * caller.
     */
    public void write() throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        Cipher cipher = this.getCipher(Cipher.ENCRYPT_MODE, getKeyName(channel));
        if (cipher == null) {
            CCLogger.warn(TAG, "write", "Unable to write history due to invalid cipher.");
            return;
        }

        String filePath = this.getFilePath();

        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }

        CipherOutputStream cos = new CipherOutputStream(new FileOutputStream(filePath), cipher);
        cos.write(this.getHistory().getBytes("UTF-8"));
        cos.flush();
        cos.close();
    }

    private String getKeyName(String channel) {
        // The key depends on channel, current user and selected event, while the file path depends
        // on the channel alone.
        return channel + User.getInstance().getOid() + Event.getSelectedEventOid();
    }

    /**
     * Returns true only when the file was decrypted and its text passed to setHistory, which
     * reparses the tokens. Exceptions from getCipher propagate, and with no cipher the method
     * returns false.
     */
    public boolean read() throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        String keyName = getKeyName(channel);
        Cipher cipher = this.getCipher(Cipher.DECRYPT_MODE, keyName);
        boolean readSuccess = false;
        String filePath = this.getFilePath();

        if (cipher != null) {
            // Exceptions from opening the stream in the resource clause are caught by the clauses
            // below, so a missing file returns false here instead of reaching callers.
            try (CipherInputStream cis = new CipherInputStream(new FileInputStream(filePath), cipher)) {
                InputStreamReader inputStreamReader = new InputStreamReader(cis, "UTF-8");
                this.setHistory(CharStreams.toString(inputStreamReader));
                readSuccess = true;
            } catch (FileNotFoundException fnf) {
                // no history file yet
                readSuccess = false;
            } catch (IOException e) {
                readSuccess = false;
                CCLogger.warn(TAG, "read", "Unable to read history for " + keyName + ", cleaning up history file and db - " + e.getMessage());
                // Any other I/O failure removes both the file and the key row, so a later read
                // finds no file.
                cleanUp(filePath, keyName);
            }
        }

        return readSuccess;
    }

    /**
     * Deletes the history file if it exists, then deletes the key row; the row is removed even
     * when there is no file.
     */
    private void cleanUp(String filePath, String keyName) {
        File file = new File(filePath);

        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception exc) {

                CCLogger.warn("MessageHistory.java ", "cleanup()", " File: " + file.getName() + " was not Deleted",
                        exc, false);
            }
        }

        deleteKey(keyName);
    }

    public TimeToken getStartToken() {
        return startToken;
    }

    public TimeToken getEndToken() {
        return endToken;
    }

    /**
     * Reparses the whole history and compares with Message.equals, so each call costs a full
     * parse.
     */
    public boolean contains(Message message) {
        List<Message> messages = getMessages();

        return messages.contains(message);
    }

    /**
     * Does nothing on an invalid history. Otherwise it rebuilds the array from the existing
     * messages plus the new one, the old start token, and a new end token. Only the message's JSON
     * fields are stored, not its channel or read flag.
     */
    public void add(Message message) {
        if (!isValid()) {
         return;
        }

        try {
            JSONArray jsonArray = new JSONArray(history);
            JSONArray newJsonArray = new JSONArray();

            JSONArray messages = jsonArray.getJSONArray(0);
            messages.put(message);
            newJsonArray.put(messages);

            newJsonArray.put(jsonArray.getLong(1));

            // The end token is the send date times 10000; for example, a send date of 1500 becomes
            // 15,000,000.
            newJsonArray.put(new TimeToken(message.getSendDate()).convertFromSystemTime());

            // setHistory reparses the string, so getEndToken reflects the appended message.
            setHistory(newJsonArray.toString());

        } catch (JSONException e) {
            CCLogger.error(TAG, "add", "Unable to add message = " + message + " to history = " + history, e);
        }
    }

    @Nullable
    public Integer getReceivedMessagesCount() {
        // Called only for its side effect of recounting received messages.
        getMessages();
        return receivedMessagesCount;
    }

    /**
     * Creates a valid history for a channel that holds no messages yet.
     *
     * @param channelName channel we are initializing
     * @return a history with no messages and both time tokens set to the current time
     */
    public static MessageHistory emptyHistory(String channelName) {
        // Generate an arbitrary history string, which is valid but devoid of any messages.
        MessageHistory output = new MessageHistory(channelName);
        // The same scaled time is used for start and end, so the new history spans no time yet.
        long time = new TimeToken(System.currentTimeMillis()).convertFromSystemTime();
        output.setHistory("[[]," + time + "," + time + "]");
        return output;
    }

    @Override
    @NonNull
    protected String getTableName() {
        // deleteKey deletes from the same table name.
        return "message_history";
    }

    /**
     * Wraps a long; getValue returns it unchanged, while convertFromSystemTime returns a scaled
     * copy.
     */
    public static class TimeToken {
        private long value;

        public TimeToken(long value) {
            this.value = value;
        }

        @Override
        @NonNull
        public String toString() {
            return Long.toString(value);
        }

        public long convertFromSystemTime() {
            // Multiplies by 10000, so 1234 becomes 12,340,000. emptyHistory passes
            // System.currentTimeMillis() through it, and add passes a message's send date.
            return this.value * 10000;
        }

        public long getValue() {
            return value;
        }
    }
}
