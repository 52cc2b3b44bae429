/* Stand-in server routes: The analytics endpoints: what the app tracks is kept in a list for tests. */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * POST /v3_analytics: one core analytics fact as JSON (the vendor SDK's stand-in posts them here).
 * POST /track/, /engage/, /groups/: Mixpanel's batches (form field "data", a JSON array; "verbose=1"), pointed here
 * through MixpanelAPI.setServerURL. Each fact and each Mixpanel record is kept, in arrival order.
 */
public final class AnalyticsRoutes {
    private static final List<JsonObject> facts = Collections.synchronizedList(new ArrayList<>());
    private static final List<JsonObject> mixpanel = Collections.synchronizedList(new ArrayList<>());

    private AnalyticsRoutes() {
    }

    static void install(StandInServer server) {
        facts.clear();
        mixpanel.clear();
        server.route("v3_analytics", AnalyticsRoutes::fact);
        for (String endpoint : new String[] {"track", "engage", "groups"}) {
            server.route(endpoint, request -> batch(endpoint, request));
        }
    }

    /** The core analytics facts received: {fact, session_id, timestamp, properties}. */
    public static List<JsonObject> facts() {
        synchronized (facts) {
            return new ArrayList<>(facts);
        }
    }

    /**
     * The Mixpanel records received, each marked with its endpoint under "endpoint": events ("track": {event,
     * properties}) and profile updates ("engage").
     */
    public static List<JsonObject> mixpanel() {
        synchronized (mixpanel) {
            return new ArrayList<>(mixpanel);
        }
    }

    private static StandInServer.Response fact(StandInServer.Request request) {
        if (!"POST".equals(request.method)) {
            return StandInServer.error(405, "facts are posted");
        }
        JsonObject fact;
        try {
            fact = request.json();
        } catch (RuntimeException e) {
            return StandInServer.error(400, "not a JSON object");
        }
        if (!fact.has("fact") || !fact.has("properties")) {
            return StandInServer.error(400, "a fact needs a name and properties");
        }
        facts.add(fact);
        return new StandInServer.Response(204, "application/json", new byte[0]);
    }

    /**
     * "data" is the JSON array, or (as the Android library sends it) its Base64 form. Answers as Mixpanel's API does
     * with verbose=1: {"status":1,"error":null}, or status 0 and the reason.
     */
    private static StandInServer.Response batch(String endpoint, StandInServer.Request request) {
        String data = "POST".equals(request.method) ? StandInServer.query(request.body).get("data") : null;
        JsonElement records;
        try {
            if (data != null && !data.trim().startsWith("[")) {
                data = new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
            }
            records = data == null ? null : JsonParser.parseString(data);
        } catch (RuntimeException e) {
            records = null;
        }
        JsonObject answer = new JsonObject();
        if (records == null || !records.isJsonArray()) {
            answer.addProperty("status", 0);
            answer.addProperty("error", "data must be a JSON array");
            return StandInServer.Response.json(400, answer);
        }
        for (JsonElement record : (JsonArray) records) {
            if (record.isJsonObject()) {
                JsonObject kept = record.getAsJsonObject().deepCopy();
                kept.addProperty("endpoint", endpoint);
                mixpanel.add(kept);
            }
        }
        answer.addProperty("status", 1);
        answer.add("error", com.google.gson.JsonNull.INSTANCE);
        return StandInServer.Response.json(200, answer);
    }
}
