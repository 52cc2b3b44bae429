/*
 * Stand-in server routes: what the event guide asks for when an event opens, besides the sync (SyncRoutes) and the
 * push subscription (PushRoutes).
 *   GET    /v3_notifications[?since=<yyyy-MM-dd HH:mm:ss.SSS UTC>]
 *                                   -> {"notifications":[{oid, message, nx_url, published_at}]} published after since
 *        (the server's data "notifications": what the planners published; none in the seed)
 * The event record (the directory's info URL and event_details_v2, which the event fetch reuses) also carries the
 * flags the guide reads from it: invite_only and cc_branding (an event's seed entry may set them; default false).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

final class GuideRoutes {
    private static final String[] EVENT_FLAGS = {"invite_only", "cc_branding"};

    private final StandInServer server;

    private GuideRoutes(StandInServer server) {
        this.server = server;
        if (!server.data.has("notifications")) {
            server.data.add("notifications", new JsonArray());
        }
    }

    static void install(StandInServer server) {
        GuideRoutes routes = new GuideRoutes(server);
        server.route("v3_notifications", routes::notifications);
        for (String name : new String[] {"api", "event_details_v2"}) {
            StandInServer.Route details = server.routeFor(name);
            if (details != null) {
                server.route(name, request -> routes.withEventFlags(details.handle(request)));
            }
        }
    }

    /** The notifications published after "since" (all of them without it). */
    private StandInServer.Response notifications(StandInServer.Request request) {
        String since = request.query.get("since");
        JsonArray answer = new JsonArray();
        for (JsonElement element : server.data.getAsJsonArray("notifications")) {
            String published = element.getAsJsonObject().get("published_at").getAsString();
            if (since == null || since.isEmpty() || published.compareTo(since) > 0) {
                answer.add(element);
            }
        }
        JsonObject result = new JsonObject();
        result.add("notifications", answer);
        return StandInServer.Response.json(200, result);
    }

    /** The event record with the guide's flags added, from the event's seed entry. */
    private StandInServer.Response withEventFlags(StandInServer.Response answer) {
        if (answer.status != 200 || !"application/json".equals(answer.type)) {
            return answer;
        }
        JsonObject json = JsonParser.parseString(new String(answer.body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject event = json.has("event") ? json.getAsJsonObject("event") : null;
        if (event == null || !event.has("oid")) {
            return answer;
        }
        JsonObject seed = null;
        for (JsonElement element : server.data.getAsJsonArray("events")) {
            if (element.getAsJsonObject().get("oid").getAsString().equals(event.get("oid").getAsString())) {
                seed = element.getAsJsonObject();
            }
        }
        for (String flag : EVENT_FLAGS) {
            if (!event.has(flag)) {
                event.addProperty(flag, seed != null && seed.has(flag) && seed.get(flag).getAsBoolean());
            }
        }
        StandInServer.Response flagged = StandInServer.Response.json(200, json);
        answer.headers.forEach(flagged::header);
        return flagged;
    }
}
