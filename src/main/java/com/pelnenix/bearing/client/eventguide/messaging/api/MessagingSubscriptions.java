/*
 * Turns a messaging subscription response into credentials, a targeted channel id and a map of
 * channels keyed by channel name, and keeps those channels in a private file so they can be
 * rebuilt later. Building from JSON fills the map and then rewrites the file with one channel JSON
 * object per line. readChannels empties that same map and refills it from the file, so a caller
 * holding the map from getChannels sees both changes.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class MessagingSubscriptions {
    private static final String TAG = "MessagingSubscriptions";

    private MessagingCredentials credentials;
    /**
     * Keyed by each channel's name, so a later channel with the same name replaces an earlier one;
     * the map object itself is never swapped, only cleared and refilled.
     */
    private final Map<String, MessagingChannel> channels = new HashMap<>();

    private String targetedChannel;

    //
    // Constructors
    //
    public MessagingSubscriptions(){
    }

    /**
     * Leaves every field unset and the map empty when the result has no "results" object.
     */
    public MessagingSubscriptions(@NonNull JSONObject results) {
        buildSubscriptionsFromResult(results);
    }

    //
    // Creates the Subscription
    //
    private void buildSubscriptionsFromResult(@NonNull JSONObject result) {
        JSONArray jsonArray;

        try {
            // A missing or non-object "results" entry returns early, so credentials and targeted
            // channel stay null and the stored file is left as it was.
            final JSONObject jsonObject = result.optJSONObject("results");
            if(jsonObject == null) {
                return;
            }

            this.credentials = new MessagingCredentials(jsonObject);
            // Credentials are already set here; if "targeted_channel_id" or "channels" is missing,
            // the JSONException skips the channel loop and the file write, leaving credentials set
            // but the map unfilled.
            this.targetedChannel = jsonObject.getString("targeted_channel_id");

            jsonArray = jsonObject.getJSONArray("channels");

            // A bad element part way through ends the loop with the earlier channels already in
            // the map, and the file is not rewritten.
            for (int i = 0;i < jsonArray.length();i++) {
                final JSONObject jsonObjectI = jsonArray.getJSONObject(i);
                if(jsonObjectI != null) {
                    final MessagingChannel channel = new MessagingChannel(jsonObjectI);
                    this.channels.put(channel.getName(), channel);
                }
            }

            // attempt to write the channels to private storage
            writeChannels();

        } catch(JSONException e) {
            CCLogger.error(TAG, "buildSubscriptionsFromResults", "Unable to build subscriptions, result = " + result, e);
        }
    }

    public MessagingCredentials getCredentials(){
        return this.credentials;
    }

    /**
     * Path of the file in private storage that holds the channels.
     */
    private String getPath() {
        // The fixed name "channels" under the app's files directory is shared by the write and the
        // read.
        return ApplicationDelegate.getContext().getFilesDir() + File.separator + "channels";
    }

    /**
     * Writes data from the channels map to a file.
     */
    private void writeChannels() {
        try {
            final File file = new File(getPath());
            if(!file.exists()) {
                file.createNewFile();
            }

            // FileWriter without append truncates the file, so each write replaces the whole
            // stored set instead of adding to it.
            final BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
            int index = 0;
            for(String key : channels.keySet()) {
                final MessagingChannel channel = channels.get(key);

                // Channels without data are skipped and do not advance the index.
                final JSONObject data = channel.getData();
                if(data != null) {
                    final String result = (data instanceof JSONObject ? JSONObjectInstrumentation.toString(data) : data.toString());
                    bufferedWriter.append(result);
                    // The separator goes only between entries: with three channels that all have
                    // data, newlines follow the first two and none follows the third.
                    if(index++ < (channels.size() - 1)) {
                        bufferedWriter.newLine();
                    }
                }

            }

            bufferedWriter.flush();
            bufferedWriter.close();

        } catch (IOException e) {
            CCLogger.error(TAG, "writeChannels", "Unable to write channels.", e);
        }
    }

    /**
     * Reads data from private storage to create the channels map.
     */
    @NonNull
    public Map<String, MessagingChannel> readChannels() {
        // Clearing first means a missing or unreadable file leaves an empty map rather than stale
        // channels.
        channels.clear();
        final File file = new File(getPath());
        if(file.exists()) {
            try {
                final BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                String line;

                // Each line must hold one complete JSON object, as writeChannels produces; a
                // malformed line stops reading and keeps only the channels parsed before it.
                while ((line = bufferedReader.readLine()) != null) {
                    final JSONObject result = new JSONObject(line);
                    final MessagingChannel channel = new MessagingChannel(result);
                    channels.put(channel.getName(), channel);
                }
                bufferedReader.close();
            } catch (IOException e) {
                CCLogger.error(TAG, "readChannels", "Unable to read channels from file at path = " + getPath(), e);
            } catch (JSONException e) {
                CCLogger.error(TAG, "readChannels", "Unable to read channels - improperly formatted file at path = " + getPath(), e);
            }
        } else {
            CCLogger.error(TAG, "readChannels", "Unable to read channels, file at path = " + getPath() + " does not exist.");
        }
        // Returns the field itself, the same instance that getChannels hands out.
        return channels;
    }

    @NonNull
    public Map<String, MessagingChannel> getChannels(){ return this.channels; }

    public String getTargetedChannel() {
        return this.targetedChannel;
    }
}
