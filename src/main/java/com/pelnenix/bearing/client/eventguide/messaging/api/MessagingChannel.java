package com.pelnenix.bearing.client.eventguide.messaging.api;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One conversation channel as the messaging server describes it:
 * {@code {"name":"<channel>", "users":[{"oid":"<messaging id>","status":"enabled|blocking|disabled"}]}}.
 * The whole JSON is kept (getData) so it can be written to and read back from the channel file.
 */
public class MessagingChannel {

    private final JSONObject data;
    private final String name;
    private final List<MessagingUser> users = new ArrayList<>();

    public MessagingChannel(@NonNull JSONObject json) throws JSONException {
        this.data = json;
        this.name = json.getString("name");
        JSONArray userArray = json.optJSONArray("users");
        if (userArray != null) {
            for (int i = 0; i < userArray.length(); i++) {
                JSONObject user = userArray.optJSONObject(i);
                if (user != null) {
                    users.add(new MessagingUser(user));
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public JSONObject getData() {
        return data;
    }

    @NonNull
    public List<MessagingUser> getUsers() {
        return users;
    }

    /**
     * The messaging ids of the channel's users, leaving out the given one (usually the current
     * user).
     */
    @NonNull
    public List<String> getUserOidsExcept(String oid) {
        List<String> oids = new ArrayList<>();
        for (MessagingUser user : users) {
            if (user.getOid() != null && !user.getOid().equals(oid)) {
                oids.add(user.getOid());
            }
        }
        return oids;
    }

    public MessagingUser getUser(String oid) {
        for (MessagingUser user : users) {
            if (user.getOid() != null && user.getOid().equals(oid)) {
                return user;
            }
        }
        return null;
    }
}
