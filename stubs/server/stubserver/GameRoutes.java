/* Stand-in server routes: Gamification: a plain stand-in for the game server's players, actions, leaderboard and settings calls. */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The game server (seed: game.json). The app's game URLs carry no event ("<base>/v3_game/players", ...), so the event
 * of a call is the one whose game settings the device (its Udid header) last fetched, or the event of the player the
 * Access-Token belongs to. A player is anonymous (its own anonymous_access_token) or a signed-in user's (the user's
 * Access-Token, resolved through the sign-in routes' profile). Actions a player sends count towards the achievements
 * whose rule names their trigger; a completed achievement adds its points to the player's score.
 *   GET  /v3_game/settings/<event oid>          {"game": {event_oid, enabled, ends_at, end_date, end_time, time_zone, categories, achievements}}
 *   POST /v3_game/players                       {} or {"player": {uuid, game_opt_out, player_visible}}: a new (anonymous) player,
 *                                               or the user's; {"player": {"anonymous_access_token"}} with a user's token: merge
 *   GET  /v3_game/players/<uuid>                the player; PUT {"player": {player_visible, game_opt_out}} changes its settings
 *   POST /v3_game/players/<uuid>/actions        {"player_actions": [{uuid, trigger_name, triggered_at}]} -> {"player": ...}
 *   GET  /v3_game/leaderboard                   {"players": top 10 listed players, "me": the caller's line}
 * Every player answer is {"player": {event_oid, uuid, anonymous_access_token, rank, score, player_visible, visible,
 * game_opt_out, progress: [{achievement_uid, times, progress}]}}.
 */
public final class GameRoutes {
    private static GameRoutes current;

    private final StandInServer server;
    private JsonObject games;
    /** Every player, in the order they joined (which breaks ties on the leaderboard). */
    private final Map<String, Player> players = new LinkedHashMap<>();
    /** The event whose game settings each device fetched last, by Udid. */
    private final Map<String, String> deviceEvents = new HashMap<>();

    private static final class Player {
        String uuid;
        String eventOid;
        String anonymousToken;
        String userIdent;
        String name;
        int baseScore;
        boolean playerVisible = true;
        boolean optOut;
        final Map<String, Integer> progress = new HashMap<>();
        final Set<String> actions = new LinkedHashSet<>();
    }

    private GameRoutes(StandInServer server) throws IOException {
        this.server = server;
        seed();
    }

    static void install(StandInServer server) throws IOException {
        GameRoutes routes = new GameRoutes(server);
        current = routes;
        server.route("v3_game", routes::game);
        // the event details name the event's game settings
        routes.wrapDetails("event_details_v2", request -> request.path.isEmpty() ? null : request.path.get(0));
        routes.wrapDetails("api", request -> request.path.size() == 4 ? request.path.get(3) : null);
    }

    // ---- For tests ------------------------------------------------------------------------------------------

    /** Back to the seed: only the seeded players, every game as game.json has it. */
    public static synchronized void reset() throws IOException {
        synchronized (current.server.data) {
            current.seed();
        }
    }

    /** Turns an event's game on or off (its settings say "enabled"). */
    public static void setEnabled(String eventOid, boolean enabled) {
        synchronized (current.server.data) {
            current.games.getAsJsonObject(eventOid).addProperty("enabled", enabled);
        }
    }

    /** The leaderboard as the game server holds it for the event: "name score" for every player, best first. */
    public static List<String> standings(String eventOid) {
        synchronized (current.server.data) {
            List<String> lines = new ArrayList<>();
            for (Player player : current.ranked(eventOid, false)) {
                lines.add(player.name + " " + current.score(player)
                        + (player.playerVisible && !player.optOut ? "" : " (hidden)")
                        + (player.anonymousToken != null ? " (anonymous)" : ""));
            }
            return lines;
        }
    }

    /** How many actions the game server has received for the event's players. */
    public static int actionCount(String eventOid) {
        synchronized (current.server.data) {
            int count = 0;
            for (Player player : current.players.values()) {
                if (eventOid.equals(player.eventOid)) {
                    count += player.actions.size();
                }
            }
            return count;
        }
    }

    // ---- Seed and event details -----------------------------------------------------------------------------

    private void seed() throws IOException {
        try (InputStream in = GameRoutes.class.getResourceAsStream("game.json")) {
            games = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("games");
        }
        players.clear();
        deviceEvents.clear();
        for (Map.Entry<String, JsonElement> game : games.entrySet()) {
            for (JsonElement element : game.getValue().getAsJsonObject().getAsJsonArray("players")) {
                JsonObject seeded = element.getAsJsonObject();
                Player player = new Player();
                player.uuid = UUID.randomUUID().toString();
                player.eventOid = game.getKey();
                player.name = seeded.get("name").getAsString();
                player.baseScore = seeded.get("score").getAsInt();
                players.put(player.uuid, player);
            }
        }
    }

    private interface OidOf {
        String oid(StandInServer.Request request);
    }

    /** Adds game_settings_url to the event details another route answers, for an event that has a game. */
    private void wrapDetails(String name, OidOf oidOf) {
        StandInServer.Route details = server.routeFor(name);
        if (details == null) {
            return;
        }
        server.route(name, request -> {
            StandInServer.Response answer = details.handle(request);
            String oid = oidOf.oid(request);
            if (answer.status != 200 || oid == null || !games.has(oid)) {
                return answer;
            }
            JsonObject json = JsonParser.parseString(new String(answer.body, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!json.has("event")) {
                return answer;
            }
            json.getAsJsonObject("event").addProperty("game_settings_url", server.baseUrl() + "/v3_game/settings/" + oid);
            return StandInServer.Response.json(200, json);
        });
    }

    // ---- Routes ---------------------------------------------------------------------------------------------

    private StandInServer.Response game(StandInServer.Request request) throws IOException {
        List<String> path = request.path;
        if (path.size() == 2 && "settings".equals(path.get(0)) && "GET".equals(request.method)) {
            return settings(request, path.get(1));
        }
        if (path.size() == 1 && "leaderboard".equals(path.get(0)) && "GET".equals(request.method)) {
            return leaderboard(request);
        }
        if (path.isEmpty() || !"players".equals(path.get(0))) {
            return StandInServer.error(404, "no such resource");
        }
        if (path.size() == 1 && "POST".equals(request.method)) {
            return createPlayer(request);
        }
        Player player = path.size() >= 2 ? players.get(path.get(1)) : null;
        if (player == null) {
            return StandInServer.error(404, "no such player");
        }
        if (!mayAct(request, player)) {
            return StandInServer.error(401, "invalid_access_token");
        }
        if (path.size() == 2 && "GET".equals(request.method)) {
            return playerJson(player);
        }
        if (path.size() == 2 && "PUT".equals(request.method)) {
            JsonObject settings = request.json().getAsJsonObject("player");
            if (settings == null) {
                return StandInServer.error(422, "player expected");
            }
            if (settings.has("player_visible")) {
                player.playerVisible = settings.get("player_visible").getAsBoolean();
            }
            if (settings.has("game_opt_out")) {
                player.optOut = settings.get("game_opt_out").getAsBoolean();
            }
            return playerJson(player);
        }
        if (path.size() == 3 && "actions".equals(path.get(2)) && "POST".equals(request.method)) {
            JsonArray actions = request.json().getAsJsonArray("player_actions");
            if (actions == null) {
                return StandInServer.error(422, "player_actions expected");
            }
            for (JsonElement element : actions) {
                JsonObject action = element.getAsJsonObject();
                String actionUuid = action.has("uuid") && !action.get("uuid").isJsonNull() ? action.get("uuid").getAsString() : UUID.randomUUID().toString();
                if (player.actions.add(actionUuid) && action.has("trigger_name")) {
                    count(player, action.get("trigger_name").getAsString());
                }
            }
            return playerJson(player);
        }
        return StandInServer.error(405, "not allowed");
    }

    /** The game settings of the event; the device asking is taken to be in that event from now on. */
    private StandInServer.Response settings(StandInServer.Request request, String eventOid) {
        JsonObject game = games.has(eventOid) ? games.getAsJsonObject(eventOid) : null;
        JsonObject event = null;
        for (JsonElement element : server.data.getAsJsonArray("events")) {
            if (element.getAsJsonObject().get("oid").getAsString().equals(eventOid)) {
                event = element.getAsJsonObject();
            }
        }
        if (game == null || event == null) {
            return StandInServer.error(404, "no game for " + eventOid);
        }
        deviceEvents.put(header(request, "Udid") == null ? "" : header(request, "Udid"), eventOid);
        String endDate = server.date(event, "end");
        JsonObject settings = new JsonObject();
        settings.addProperty("event_oid", eventOid);
        settings.addProperty("enabled", game.get("enabled").getAsBoolean());
        settings.addProperty("ends_at", endDate + "T18:00:00.000Z");
        settings.addProperty("end_date", endDate);
        settings.addProperty("end_time", "18:00:00");
        settings.addProperty("time_zone", "UTC");
        settings.add("categories", game.get("categories").deepCopy());
        settings.add("achievements", game.get("achievements").deepCopy());
        JsonObject answer = new JsonObject();
        answer.add("game", settings);
        return StandInServer.Response.json(200, answer);
    }

    /**
     * A merge (an anonymous token with a user's Access-Token) folds the anonymous player into the user's; otherwise a
     * signed-in user gets their player, anyone else a new anonymous one (with the uuid and settings sent, if any).
     */
    private StandInServer.Response createPlayer(StandInServer.Request request) throws IOException {
        JsonObject sent = request.json().has("player") ? request.json().getAsJsonObject("player") : new JsonObject();
        String[] user = signedInUser(request);
        if (sent.has("anonymous_access_token") && !sent.get("anonymous_access_token").isJsonNull()) {
            Player anonymous = byAnonymousToken(sent.get("anonymous_access_token").getAsString());
            if (user == null) {
                return StandInServer.error(401, "a signed-in user's Access-Token is needed to merge");
            }
            if (anonymous == null) {
                return StandInServer.error(404, "no such anonymous player");
            }
            Player player = userPlayer(user, anonymous.eventOid);
            for (Map.Entry<String, Integer> entry : anonymous.progress.entrySet()) {
                player.progress.merge(entry.getKey(), entry.getValue(), Integer::sum);
            }
            for (String uid : new ArrayList<>(player.progress.keySet())) {
                JsonObject achievement = achievement(player.eventOid, uid);
                if (achievement != null) {
                    player.progress.put(uid, Math.min(player.progress.get(uid), achievement.getAsJsonObject("rule").get("times").getAsInt()));
                }
            }
            player.actions.addAll(anonymous.actions);
            players.remove(anonymous.uuid);
            return playerJson(player);
        }
        String eventOid = deviceEvents.get(header(request, "Udid") == null ? "" : header(request, "Udid"));
        if (eventOid == null) {
            return StandInServer.error(422, "the device has not fetched a game's settings");
        }
        Player player;
        if (user != null) {
            player = userPlayer(user, eventOid);
        } else {
            player = new Player();
            String uuid = sent.has("uuid") && !sent.get("uuid").isJsonNull() ? sent.get("uuid").getAsString() : UUID.randomUUID().toString();
            player.uuid = players.containsKey(uuid) ? UUID.randomUUID().toString() : uuid;
            player.eventOid = eventOid;
            player.anonymousToken = "anon-" + UUID.randomUUID().toString().replace("-", "");
            player.name = "Guest";
            players.put(player.uuid, player);
        }
        if (sent.has("player_visible") && !sent.get("player_visible").isJsonNull()) {
            player.playerVisible = sent.get("player_visible").getAsBoolean();
        }
        if (sent.has("game_opt_out") && !sent.get("game_opt_out").isJsonNull()) {
            player.optOut = sent.get("game_opt_out").getAsBoolean();
        }
        return playerJson(player);
    }

    /** The top ten listed players of the caller's event, and the caller's own line. */
    private StandInServer.Response leaderboard(StandInServer.Request request) throws IOException {
        Player me = caller(request);
        if (me == null) {
            return StandInServer.error(401, "invalid_access_token");
        }
        List<Player> listed = ranked(me.eventOid, true);
        JsonArray top = new JsonArray();
        for (int i = 0; i < listed.size() && i < 10; i++) {
            top.add(line(listed.get(i), i + 1));
        }
        int myRank = listed.indexOf(me);
        JsonObject answer = new JsonObject();
        answer.add("players", top);
        answer.add("me", line(me, myRank < 0 ? null : myRank + 1));
        return StandInServer.Response.json(200, answer);
    }

    // ---- Players --------------------------------------------------------------------------------------------

    private void count(Player player, String trigger) {
        JsonObject game = games.getAsJsonObject(player.eventOid);
        if (game == null) {
            return;
        }
        for (JsonElement element : game.getAsJsonArray("achievements")) {
            JsonObject achievement = element.getAsJsonObject();
            JsonObject rule = achievement.getAsJsonObject("rule");
            String uid = achievement.get("uid").getAsString();
            int done = player.progress.getOrDefault(uid, 0);
            if (rule != null && trigger.equals(rule.get("trigger_name").getAsString()) && done < rule.get("times").getAsInt()) {
                player.progress.put(uid, done + 1);
            }
        }
    }

    private JsonObject achievement(String eventOid, String uid) {
        JsonObject game = games.getAsJsonObject(eventOid);
        for (JsonElement element : game == null ? new JsonArray() : game.getAsJsonArray("achievements")) {
            if (uid.equals(element.getAsJsonObject().get("uid").getAsString())) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** The seeded score plus the points of every completed achievement. */
    private int score(Player player) {
        int score = player.baseScore;
        for (Map.Entry<String, Integer> entry : player.progress.entrySet()) {
            JsonObject achievement = achievement(player.eventOid, entry.getKey());
            if (achievement != null && entry.getValue() >= achievement.getAsJsonObject("rule").get("times").getAsInt()) {
                score += achievement.get("points").getAsInt();
            }
        }
        return score;
    }

    /** The event's players, best score first (earlier players first among equals); only the listed ones if asked. */
    private List<Player> ranked(String eventOid, boolean listedOnly) {
        List<Player> ranked = new ArrayList<>();
        for (Player player : players.values()) {
            if (player.eventOid.equals(eventOid) && (!listedOnly || (player.playerVisible && !player.optOut))) {
                ranked.add(player);
            }
        }
        ranked.sort((a, b) -> Integer.compare(score(b), score(a)));
        return ranked;
    }

    private JsonObject line(Player player, Integer rank) {
        JsonObject line = new JsonObject();
        line.add("rank", rank == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(rank));
        line.addProperty("name", player.name);
        line.addProperty("score", score(player));
        line.add("avatar_url", JsonNull.INSTANCE);
        return line;
    }

    private StandInServer.Response playerJson(Player player) {
        List<Player> listed = ranked(player.eventOid, true);
        JsonObject json = new JsonObject();
        json.addProperty("event_oid", player.eventOid);
        json.addProperty("uuid", player.uuid);
        json.add("anonymous_access_token", player.anonymousToken == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(player.anonymousToken));
        int rank = listed.indexOf(player);
        json.add("rank", rank < 0 ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(rank + 1));
        json.addProperty("score", score(player));
        json.addProperty("player_visible", player.playerVisible);
        json.addProperty("visible", player.playerVisible && !player.optOut);
        json.addProperty("game_opt_out", player.optOut);
        JsonArray progress = new JsonArray();
        JsonObject game = games.getAsJsonObject(player.eventOid);
        for (JsonElement element : game.getAsJsonArray("achievements")) {
            JsonObject achievement = element.getAsJsonObject();
            String uid = achievement.get("uid").getAsString();
            JsonObject entry = new JsonObject();
            entry.addProperty("achievement_uid", uid);
            entry.addProperty("times", achievement.getAsJsonObject("rule").get("times").getAsInt());
            entry.addProperty("progress", player.progress.getOrDefault(uid, 0));
            progress.add(entry);
        }
        json.add("progress", progress);
        JsonObject answer = new JsonObject();
        answer.add("player", json);
        return StandInServer.Response.json(200, answer);
    }

    private Player byAnonymousToken(String token) {
        for (Player player : players.values()) {
            if (token != null && token.equals(player.anonymousToken)) {
                return player;
            }
        }
        return null;
    }

    /** The user's player in the event, made on first use. */
    private Player userPlayer(String[] user, String eventOid) {
        for (Player player : players.values()) {
            if (user[0].equals(player.userIdent) && eventOid.equals(player.eventOid)) {
                return player;
            }
        }
        Player player = new Player();
        player.uuid = UUID.randomUUID().toString();
        player.eventOid = eventOid;
        player.userIdent = user[0];
        player.name = user[1];
        players.put(player.uuid, player);
        return player;
    }

    /** The player the request's Access-Token speaks for: an anonymous player's, or the user's in the device's event. */
    private Player caller(StandInServer.Request request) throws IOException {
        Player anonymous = byAnonymousToken(header(request, "Access-Token"));
        if (anonymous != null) {
            return anonymous;
        }
        String[] user = signedInUser(request);
        if (user == null) {
            return null;
        }
        String eventOid = deviceEvents.get(header(request, "Udid") == null ? "" : header(request, "Udid"));
        for (Player player : players.values()) {
            if (user[0].equals(player.userIdent) && (eventOid == null || eventOid.equals(player.eventOid))) {
                return player;
            }
        }
        return eventOid == null ? null : userPlayer(user, eventOid);
    }

    private boolean mayAct(StandInServer.Request request, Player player) throws IOException {
        String token = header(request, "Access-Token");
        if (token != null && token.equals(player.anonymousToken)) {
            return true;
        }
        String[] user = player.userIdent == null ? null : signedInUser(request);
        return user != null && user[0].equals(player.userIdent);
    }

    /** {ident, "First Last"} of the signed-in user whose Access-Token the request carries, as the sign-in routes know it. */
    private String[] signedInUser(StandInServer.Request request) throws IOException {
        String token = header(request, "Access-Token");
        if (token == null || token.isEmpty() || token.startsWith("anon-")) {
            return null;
        }
        StandInServer.Route profile = server.routeFor("v3_user_profile");
        if (profile == null) {
            return null;
        }
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Access-Token", List.of(token));
        StandInServer.Response answer = profile.handle(new StandInServer.Request("GET", List.of(), Map.of(), headers, ""));
        if (answer.status != 200) {
            return null;
        }
        JsonObject user = JsonParser.parseString(new String(answer.body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("user");
        JsonObject extra = user.has("extra") ? user.getAsJsonObject("extra") : user;
        if (!extra.has("ident")) {
            return null;
        }
        String name = (extra.has("first_name") ? extra.get("first_name").getAsString() : "") + " "
                + (extra.has("last_name") ? extra.get("last_name").getAsString() : "");
        return new String[]{extra.get("ident").getAsString(), name.trim()};
    }

    private static String header(StandInServer.Request request, String name) {
        List<String> values = request.headers.get(name);
        return values == null || values.isEmpty() || values.get(0) == null || "null".equals(values.get(0)) ? null : values.get(0);
    }
}
