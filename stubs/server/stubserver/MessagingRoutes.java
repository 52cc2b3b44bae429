/*
 * Stand-in server routes: messaging. Two services in one, both kept in memory and seeded from messaging.json beside
 * this file (conversations of one event each, their users and messages):
 *
 * 1. The app server's messaging REST calls (MessagingRestClient; "signed in" = the user of the request's Access-Token
 *    as the sign-in routes' profile answers it, 401 otherwise; a user's messaging id is the profile's oid):
 *   GET  /v3_messaging/subscriptions?event_oid=E -> {"results":{publish_key, subscribe_key, auth_key, uuid,
 *                                    targeted_channel_id, channels:[{name, event_oid, users:[{oid, status}]}]}}
 *   POST /v3_messaging/channels {"event_oid","recipients":[ids]} -> {"results":channel}: the conversation of exactly
 *                                    the user and the recipients, made when new (its other users then get a
 *                                    {"message_type":"new channel","metadata":{sender_oid, receiver_oid}} control
 *                                    message on their targeted channel "targeted_<id>")
 *   POST /v3_messaging/block {"event_oid","from","to","block":bool} -> {"results":channel}: the user's status in the
 *                                    one-to-one conversation with "to" becomes "blocking" / "enabled" (403 from ≠ user)
 *   POST /v3_messaging/carbon_copy {...}, POST /v3_messaging/social_stream {"event_oid","channel","message"}
 *                                 -> {"results":"ok"}: compliance copies, kept (socialStream() shows them)
 *
 * 2. The real-time message network, as the PubNub library (pubnub-gson 4.31.3) calls it once the app has set its
 *    origin to this server (PNConfiguration.setOrigin/setSecure(false)); keys are PUBLISH_KEY / SUBSCRIBE_KEY:
 *   GET /time/0                                       -> [timetoken]
 *   GET /publish/<pub>/<sub>/0/<channel>/0/<json>?uuid -> [1,"Sent","<timetoken>"]; 403 (as the access manager) when
 *                                    the conversation is blocked or the publisher is not in it
 *   GET /v2/subscribe/<sub>/<ch1,ch2>/0?tt=T&uuid     -> {"t":{"t","r"},"m":[{"a","b","c","d","f","i","k","p"}]}:
 *                                    tt=0 answers the current timetoken at once; else the request is held until a
 *                                    message newer than T is published on one of the channels, or HOLD_MS pass
 *   GET /v2/history/sub-key/<sub>/channel/<ch>?count&reverse&start&end&include_token
 *                                 -> [[message | {"message","timetoken"}], first, last] (start exclusive, end inclusive)
 *   GET /v2/presence/sub-key/<sub>/channel/<ch>/(leave|heartbeat) -> {"status":200,"message":"OK",...}
 * Timetokens are milliseconds x 10000 (+ a counter), as the app's MessageHistory reads them.
 * Tests act as the other users through the static methods below (publishAs, startConversation, block, ...).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MessagingRoutes {
    public static final String PUBLISH_KEY = "pub-c-stand-in";
    public static final String SUBSCRIBE_KEY = "sub-c-stand-in";
    /** How long a subscribe request waits for a message before it answers empty. */
    static final long HOLD_MS = 3000;

    private static MessagingRoutes current;

    private final StandInServer server;
    /** Conversations by name, in creation order. */
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    /** Every message published, oldest first (chat and control messages). */
    private final List<Published> published = new ArrayList<>();
    /** Compliance copies the app posted (carbon_copy and social_stream bodies). */
    private final List<JsonObject> copies = new ArrayList<>();
    private long lastTimetoken;
    private int channelCount;

    private static final class Conversation {
        String name;
        String eventOid;
        /** Messaging id -> status (enabled | blocking | disabled). */
        final Map<String, String> users = new LinkedHashMap<>();
    }

    private static final class Published {
        String channel;
        long timetoken;
        String publisher;
        JsonElement payload;
    }

    private MessagingRoutes(StandInServer server) {
        this.server = server;
    }

    static void install(StandInServer server) throws IOException {
        MessagingRoutes routes = new MessagingRoutes(server);
        routes.seed();
        current = routes;
        server.route("v3_messaging", routes::rest);
        server.route("time", routes::time);
        server.route("publish", routes::publish);
        server.route("v2", routes::v2);
    }

    // ---- Seed ------------------------------------------------------------------------------------------------

    private void seed() throws IOException {
        JsonObject seed;
        try (InputStream in = MessagingRoutes.class.getResourceAsStream("messaging.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        conversations.clear();
        published.clear();
        copies.clear();
        channelCount = 0;
        long now = System.currentTimeMillis();
        List<Published> seeded = new ArrayList<>();
        for (JsonElement element : seed.getAsJsonArray("channels")) {
            JsonObject channel = element.getAsJsonObject();
            Conversation conversation = new Conversation();
            conversation.name = channel.get("name").getAsString();
            conversation.eventOid = channel.get("event_oid").getAsString();
            for (JsonElement user : channel.getAsJsonArray("users")) {
                conversation.users.put(user.getAsString(), "enabled");
            }
            conversations.put(conversation.name, conversation);
            channelCount++;
            int n = 0;
            for (JsonElement m : channel.getAsJsonArray("messages")) {
                JsonObject message = m.getAsJsonObject();
                long sendDate = now - message.get("minutes_ago").getAsLong() * 60_000L;
                Published p = new Published();
                p.channel = conversation.name;
                p.publisher = message.get("sender_oid").getAsString();
                p.payload = chatMessage(conversation, p.publisher, message.get("text").getAsString(), sendDate);
                p.timetoken = sendDate * 10_000L + (n++);
                seeded.add(p);
            }
        }
        seeded.sort((a, b) -> Long.compare(a.timetoken, b.timetoken));
        published.addAll(seeded);
        lastTimetoken = Math.max(lastTimetoken, now * 10_000L);
    }

    /** The chat message a user's app publishes (the app's model Message). */
    private static JsonObject chatMessage(Conversation conversation, String sender, String text, long sendDate) {
        List<String> receivers = new ArrayList<>(conversation.users.keySet());
        receivers.remove(sender);
        JsonObject message = new JsonObject();
        message.addProperty("text", text);
        message.addProperty("sender_oid", sender);
        if (receivers.size() == 1) {
            message.addProperty("receiver_oid", receivers.get(0));
        } else {
            JsonArray array = new JsonArray();
            receivers.forEach(array::add);
            message.add("receiver_oid", array);
        }
        message.addProperty("send_date", sendDate);
        message.addProperty("event_oid", conversation.eventOid);
        return message;
    }

    private long nextTimetoken() {
        lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10_000L);
        return lastTimetoken;
    }

    /** Stores a message and wakes the held subscribe requests. Called with server.data held. */
    private long store(String channel, String publisher, JsonElement payload) {
        Published p = new Published();
        p.channel = channel;
        p.publisher = publisher;
        p.payload = payload;
        p.timetoken = nextTimetoken();
        published.add(p);
        server.data.notifyAll();
        return p.timetoken;
    }

    private static String targetedChannel(String user) {
        return "targeted_" + user;
    }

    private JsonObject channelJson(Conversation conversation) {
        JsonObject channel = new JsonObject();
        channel.addProperty("name", conversation.name);
        channel.addProperty("event_oid", conversation.eventOid);
        JsonArray users = new JsonArray();
        conversation.users.forEach((oid, status) -> {
            JsonObject user = new JsonObject();
            user.addProperty("oid", oid);
            user.addProperty("status", status);
            users.add(user);
        });
        channel.add("users", users);
        return channel;
    }

    private Conversation find(String eventOid, Set<String> users) {
        for (Conversation conversation : conversations.values()) {
            if (conversation.eventOid.equals(eventOid) && conversation.users.keySet().equals(users)) {
                return conversation;
            }
        }
        return null;
    }

    /** The conversation of exactly these users, made (and announced to the others) when new. */
    private Conversation conversationOf(String eventOid, String me, Set<String> users) {
        Conversation conversation = find(eventOid, users);
        if (conversation != null) {
            return conversation;
        }
        conversation = new Conversation();
        conversation.name = "conv_" + eventOid.replaceAll("[^A-Za-z0-9]", "").toLowerCase() + "_" + (++channelCount);
        conversation.eventOid = eventOid;
        for (String user : users) {
            conversation.users.put(user, "enabled");
        }
        conversations.put(conversation.name, conversation);
        for (String user : users) {
            if (!user.equals(me)) {
                JsonObject metadata = new JsonObject();
                metadata.addProperty("sender_oid", me);
                metadata.addProperty("receiver_oid", user);
                JsonObject control = new JsonObject();
                control.addProperty("message_type", "new channel");
                control.add("metadata", metadata);
                store(targetedChannel(user), me, control);
            }
        }
        return conversation;
    }

    /** Whether a user may publish to the channel: a member of an unblocked conversation, or its own targeted channel's sender. */
    private boolean mayPublish(String channel, String publisher) {
        Conversation conversation = conversations.get(channel);
        if (conversation == null) {
            return channel.startsWith("targeted_");
        }
        if (!conversation.users.containsKey(publisher)) {
            return false;
        }
        return !conversation.users.containsValue("blocking") && !conversation.users.containsValue("disabled");
    }

    // ---- REST: /v3_messaging ---------------------------------------------------------------------------------

    /** The messaging id (hub oid) of the request's signed-in user, as the sign-in routes' profile answers it. */
    private String signedInOid(StandInServer.Request request) throws IOException {
        JsonObject user = server.signedInUser(request);
        return user != null && user.has("oid") ? user.get("oid").getAsString() : null;
    }

    private static StandInServer.Response results(JsonElement results) {
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        return StandInServer.Response.json(200, answer);
    }

    private StandInServer.Response rest(StandInServer.Request request) throws IOException {
        String me = signedInOid(request);
        if (me == null) {
            return StandInServer.error(401, "invalid_access_token");
        }
        String call = request.path.isEmpty() ? "" : request.path.get(0);
        if ("subscriptions".equals(call) && "GET".equals(request.method)) {
            String eventOid = request.query.get("event_oid");
            if (eventOid == null || eventOid.isEmpty()) {
                return StandInServer.error(400, "event_oid missing");
            }
            JsonArray channels = new JsonArray();
            for (Conversation conversation : conversations.values()) {
                if (conversation.eventOid.equals(eventOid) && conversation.users.containsKey(me)) {
                    channels.add(channelJson(conversation));
                }
            }
            JsonObject results = new JsonObject();
            results.addProperty("publish_key", PUBLISH_KEY);
            results.addProperty("subscribe_key", SUBSCRIBE_KEY);
            results.addProperty("auth_key", "auth-" + me);
            results.addProperty("uuid", me);
            results.addProperty("targeted_channel_id", targetedChannel(me));
            results.add("channels", channels);
            return results(results);
        }
        if (!"POST".equals(request.method)) {
            return StandInServer.error(405, "no such call");
        }
        JsonObject body = request.json();
        String eventOid = body.has("event_oid") && !body.get("event_oid").isJsonNull() ? body.get("event_oid").getAsString() : null;
        switch (call) {
            case "channels": {
                Set<String> users = new LinkedHashSet<>();
                users.add(me);
                if (body.has("recipients")) {
                    for (JsonElement id : body.getAsJsonArray("recipients")) {
                        users.add(id.getAsString());
                    }
                }
                if (eventOid == null || users.size() < 2) {
                    return StandInServer.error(400, "event_oid and recipients needed");
                }
                return results(channelJson(conversationOf(eventOid, me, users)));
            }
            case "block": {
                String from = body.has("from") ? body.get("from").getAsString() : null;
                String to = body.has("to") ? body.get("to").getAsString() : null;
                if (!me.equals(from)) {
                    return StandInServer.error(403, "a user blocks for herself only");
                }
                Conversation conversation = eventOid == null || to == null ? null : find(eventOid, new LinkedHashSet<>(Arrays.asList(from, to)));
                if (conversation == null) {
                    return StandInServer.error(404, "no conversation");
                }
                conversation.users.put(from, body.has("block") && body.get("block").getAsBoolean() ? "blocking" : "enabled");
                return results(channelJson(conversation));
            }
            case "carbon_copy":
            case "social_stream": {
                body.addProperty("call", call);
                body.addProperty("user", me);
                copies.add(body);
                return results(new JsonPrimitive("ok"));
            }
            default:
                return StandInServer.error(404, "no such call");
        }
    }

    // ---- The message network (PubNub's REST calls) -----------------------------------------------------------

    private StandInServer.Response time(StandInServer.Request request) {
        JsonArray answer = new JsonArray();
        answer.add(nextTimetoken());
        return StandInServer.Response.json(200, answer);
    }

    private static StandInServer.Response forbidden(String channel) {
        JsonObject payload = new JsonObject();
        JsonArray channels = new JsonArray();
        channels.add(channel);
        payload.add("channels", channels);
        JsonObject answer = new JsonObject();
        answer.addProperty("message", "Forbidden");
        answer.add("payload", payload);
        answer.addProperty("error", true);
        answer.addProperty("service", "Access Manager");
        answer.addProperty("status", 403);
        return StandInServer.Response.json(403, answer);
    }

    /** publish/<pub>/<sub>/0/<channel>/0/<message JSON> */
    private StandInServer.Response publish(StandInServer.Request request) {
        List<String> p = request.path;
        if (p.size() < 6 || !PUBLISH_KEY.equals(p.get(0)) || !SUBSCRIBE_KEY.equals(p.get(1))) {
            return StandInServer.error(400, "Invalid Key");
        }
        String channel = p.get(3);
        // Whether the publish is allowed depends only on the uuid query parameter checked against
        // the conversation's users, and any auth key sent is ignored; PubNub's Access Manager
        // grants by the request's auth key or token instead.
        String publisher = request.query.getOrDefault("uuid", "");
        if (!mayPublish(channel, publisher)) {
            return forbidden(channel);
        }
        JsonElement message;
        try {
            message = JsonParser.parseString(String.join("/", p.subList(5, p.size())));
        } catch (RuntimeException e) {
            return StandInServer.error(400, "Invalid JSON");
        }
        long timetoken = store(channel, publisher, message);
        JsonArray answer = new JsonArray();
        answer.add(1);
        answer.add("Sent");
        answer.add(String.valueOf(timetoken));
        return StandInServer.Response.json(200, answer);
    }

    private StandInServer.Response v2(StandInServer.Request request) {
        List<String> p = request.path;
        if (p.size() >= 3 && "subscribe".equals(p.get(0)) && SUBSCRIBE_KEY.equals(p.get(1))) {
            return subscribe(request, p.get(2));
        }
        if (p.size() >= 5 && "history".equals(p.get(0)) && SUBSCRIBE_KEY.equals(p.get(2))) {
            return history(request, p.get(4));
        }
        // Presence heartbeat and leave calls only get a fixed OK answer and nothing about who is
        // on a channel is recorded, unlike PubNub, whose presence service tracks them so that
        // here-now can list a channel's occupants.
        if (p.size() >= 2 && "presence".equals(p.get(0))) {
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 200);
            answer.addProperty("message", "OK");
            answer.addProperty("service", "Presence");
            if (p.get(p.size() - 1).equals("leave")) {
                answer.addProperty("action", "leave");
            }
            return StandInServer.Response.json(200, answer);
        }
        return StandInServer.error(400, "Invalid Subscribe Key");
    }

    /** Held until a message newer than tt is published on one of the channels, or HOLD_MS pass. Runs with server.data held. */
    private StandInServer.Response subscribe(StandInServer.Request request, String channelList) {
        Set<String> channels = new LinkedHashSet<>(Arrays.asList(channelList.split(",")));
        long tt;
        try {
            tt = Long.parseLong(request.query.getOrDefault("tt", "0"));
        } catch (NumberFormatException e) {
            tt = 0;
        }
        if (tt == 0) {
            return envelope(Math.max(lastTimetoken, System.currentTimeMillis() * 10_000L), List.of());
        }
        MessagingRoutes self = this;
        // A subscribe here gives up after HOLD_MS, three seconds, and then answers an empty
        // envelope; PubNub's own subscribe requests are held for several minutes before they come
        // back empty.
        long deadline = System.currentTimeMillis() + HOLD_MS;
        while (true) {
            if (current != self) {
                return envelope(tt, List.of());          // reset: the seed's timetokens start over
            }
            List<Published> found = new ArrayList<>();
            for (Published message : published) {
                if (message.timetoken > tt && channels.contains(message.channel)) {
                    found.add(message);
                }
            }
            if (!found.isEmpty()) {
                return envelope(found.get(found.size() - 1).timetoken, found);
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return envelope(Math.max(tt, lastTimetoken), List.of());
            }
            try {
                server.data.wait(left);                  // lets the other requests (a publish) run meanwhile
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return envelope(tt, List.of());
            }
        }
    }

    private static StandInServer.Response envelope(long timetoken, List<Published> messages) {
        JsonObject t = new JsonObject();
        t.addProperty("t", String.valueOf(timetoken));
        t.addProperty("r", 1);
        JsonArray m = new JsonArray();
        for (Published message : messages) {
            JsonObject p = new JsonObject();
            p.addProperty("t", String.valueOf(message.timetoken));
            p.addProperty("r", 1);
            JsonObject entry = new JsonObject();
            entry.addProperty("a", "1");
            entry.addProperty("f", 0);
            entry.addProperty("i", message.publisher);
            entry.add("p", p);
            entry.addProperty("k", SUBSCRIBE_KEY);
            entry.addProperty("c", message.channel);
            entry.addProperty("b", message.channel);
            entry.add("d", message.payload.deepCopy());
            m.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add("t", t);
        answer.add("m", m);
        return StandInServer.Response.json(200, answer);
    }

    private StandInServer.Response history(StandInServer.Request request, String channel) {
        int count = Math.min(100, Integer.parseInt(request.query.getOrDefault("count", "100")));
        boolean reverse = "true".equals(request.query.get("reverse"));
        boolean withTimetoken = "true".equals(request.query.get("include_token"));
        Long start = request.query.containsKey("start") ? Long.valueOf(request.query.get("start")) : null;
        Long end = request.query.containsKey("end") ? Long.valueOf(request.query.get("end")) : null;
        List<Published> range = new ArrayList<>();
        for (Published message : published) {
            if (message.channel.equals(channel) && (start == null || message.timetoken < start) && (end == null || message.timetoken >= end)) {
                range.add(message);
            }
        }
        if (range.size() > count) {
            range = reverse ? range.subList(0, count) : range.subList(range.size() - count, range.size());
        }
        JsonArray messages = new JsonArray();
        for (Published message : range) {
            if (withTimetoken) {
                JsonObject entry = new JsonObject();
                entry.add("message", message.payload.deepCopy());
                entry.addProperty("timetoken", message.timetoken);
                messages.add(entry);
            } else {
                messages.add(message.payload.deepCopy());
            }
        }
        JsonArray answer = new JsonArray();
        answer.add(messages);
        answer.add(range.isEmpty() ? 0 : range.get(0).timetoken);
        answer.add(range.isEmpty() ? 0 : range.get(range.size() - 1).timetoken);
        return StandInServer.Response.json(200, answer);
    }

    // ---- For tests: what the other users' apps do, and what reached the server ---------------------------------

    private static <T> T locked(java.util.function.Function<MessagingRoutes, T> action) {
        MessagingRoutes routes = current;
        synchronized (routes.server.data) {
            return action.apply(routes);
        }
    }

    /** Back to the seed (the server outlives a test). */
    public static void reset() throws IOException {
        MessagingRoutes routes = current;
        synchronized (routes.server.data) {
            MessagingRoutes fresh = new MessagingRoutes(routes.server);
            fresh.lastTimetoken = routes.lastTimetoken;
            fresh.seed();
            routes.server.route("v3_messaging", fresh::rest);
            routes.server.route("time", fresh::time);
            routes.server.route("publish", fresh::publish);
            routes.server.route("v2", fresh::v2);
            current = fresh;
            routes.server.data.notifyAll();
        }
    }

    /** The channel of the event's conversation of exactly these users, or null. */
    public static String channelOf(String eventOid, String... users) {
        return locked(r -> {
            Conversation conversation = r.find(eventOid, new LinkedHashSet<>(Arrays.asList(users)));
            return conversation == null ? null : conversation.name;
        });
    }

    /** What another user's app does to write to an existing conversation; false when the network refuses it. */
    public static boolean publishAs(String sender, String channel, String text) {
        return locked(r -> {
            Conversation conversation = r.conversations.get(channel);
            if (conversation == null || !r.mayPublish(channel, sender)) {
                return false;
            }
            r.store(channel, sender, chatMessage(conversation, sender, text, System.currentTimeMillis()));
            return true;
        });
    }

    /** What another user's app does to start a conversation (POST channels): the channel's name. */
    public static String startConversation(String eventOid, String sender, String... recipients) {
        return locked(r -> {
            Set<String> users = new LinkedHashSet<>();
            users.add(sender);
            users.addAll(Arrays.asList(recipients));
            return r.conversationOf(eventOid, sender, users).name;
        });
    }

    /** What another user's app does to block (or unblock) the other user of their one-to-one conversation. */
    public static void block(String eventOid, String from, String to, boolean block) {
        locked(r -> r.find(eventOid, new LinkedHashSet<>(Arrays.asList(from, to))).users.put(from, block ? "blocking" : "enabled"));
    }

    /** A user's status in a conversation (enabled | blocking | disabled), null when not in it. */
    public static String status(String channel, String user) {
        return locked(r -> r.conversations.containsKey(channel) ? r.conversations.get(channel).users.get(user) : null);
    }

    /** The users of a conversation. */
    public static List<String> users(String channel) {
        return locked(r -> r.conversations.containsKey(channel) ? new ArrayList<>(r.conversations.get(channel).users.keySet()) : List.of());
    }

    /** The messages published on a channel, oldest first: what every subscribed client receives. */
    public static List<JsonObject> messages(String channel) {
        return locked(r -> {
            List<JsonObject> list = new ArrayList<>();
            for (Published message : r.published) {
                if (message.channel.equals(channel) && message.payload.isJsonObject()) {
                    list.add(message.payload.getAsJsonObject().deepCopy());
                }
            }
            return list;
        });
    }

    /** The network no longer keeps the channel's messages (as when its history expires). */
    public static void forget(String channel) {
        locked(r -> r.published.removeIf(message -> message.channel.equals(channel)));
    }

    /** The compliance copies the app posted (carbon_copy / social_stream bodies with "call" and "user"). */
    public static List<JsonObject> copies() {
        return locked(r -> new ArrayList<>(r.copies));
    }
}
