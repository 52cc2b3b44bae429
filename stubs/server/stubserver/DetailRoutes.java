/*
 * Stand-in server routes: Detail screens: bookmarks, ratings, photos, Live Q&A and documents of sessions, people,
 * exhibitors and locations. What the app sends is kept in memory (server.data under "detail") and answered back:
 *   POST   /v3_bookmark_url {"bookmark":{oid?, entity_type, entity_oid, ...}}  (signed in) -> 201 {"bookmark":{oid, ...}}
 *                                                 (one bookmark per user and entity: a second one is the same bookmark)
 *   DELETE /v3_bookmark_url/<oid>                 (signed in) -> {} | 404 unknown bookmark
 *   GET    /v3_bookmark_url                       (signed in) -> {"bookmarks":[the user's bookmarks]}
 *   POST   /v3_ratings_url {"rating":{oid?, entity_type, entity_oid, rating}}  (signed in) -> 201 {"rating":{oid, ...}}
 *                                                 (one rating per user and entity: a second one replaces it)
 *   GET    /v3_gallery_url/<entity oid>           -> {"photos":[user photos of the entity, oldest first]}
 *   GET    /v3_live_qa_state/<session oid>        -> {"data":{"attributes":{enabled, active, moderator},
 *                                                     "links":{"create": <base>/v3_live_qa_questions/<session oid>}}}
 *   POST   /v3_live_qa_questions/<session oid> {"data":{"type":"questions","attributes":{"body":q}}}
 *                                                 -> 201 {"data":{id, type, attributes:{body, asker}}} | 404 no Live Q&A
 *   GET    /files/docs/<name>.pdf                 -> a one-page PDF; other /files/... go to the server's own files route
 * The seed (detail.json beside this file) holds the user photos of the sessions' galleries and the sessions with Live Q&A.
 * "Signed in" is the user of the request's Access-Token as the sign-in routes know it (401 otherwise).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

public final class DetailRoutes {
    private static final DateTimeFormatter HUB = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private final StandInServer server;
    private final StandInServer.Route files;
    /** bookmarks, ratings (arrays of the rows received, each with its user's "ident"), gallery (entity oid -> photos),
     *  live_qa (session oid -> state), questions (session oid -> questions). */
    private final JsonObject detail;
    private int nextOid = 1;

    private DetailRoutes(StandInServer server) throws IOException {
        this.server = server;
        this.files = server.routeFor("files");
        try (InputStream in = DetailRoutes.class.getResourceAsStream("detail.json")) {
            detail = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        detail.remove("comment");
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        for (Map.Entry<String, JsonElement> gallery : detail.getAsJsonObject("gallery").entrySet()) {
            for (JsonElement element : gallery.getValue().getAsJsonArray()) {
                JsonObject photo = element.getAsJsonObject();
                String when = HUB.format(now.minusMinutes(photo.remove("minutes_ago").getAsLong()));
                String url = server.baseUrl() + "/files/images/" + photo.remove("image").getAsString();
                photo.addProperty("asset_url", url);
                photo.addProperty("asset_path", "images/" + photo.get("oid").getAsString() + ".png");
                photo.addProperty("asset_thumb_url", url);
                photo.addProperty("asset_thumb_path", "images/thumb-" + photo.get("oid").getAsString() + ".png");
                photo.addProperty("entity_oid", gallery.getKey());
                photo.addProperty("entity_type", "Activity");
                photo.addProperty("created_at", when);
                photo.addProperty("updated_at", when);
            }
        }
        detail.add("bookmarks", new JsonArray());
        detail.add("ratings", new JsonArray());
        detail.add("questions", new JsonObject());
        server.data.add("detail", detail);
    }

    static void install(StandInServer server) throws IOException {
        DetailRoutes routes = new DetailRoutes(server);
        server.route("v3_bookmark_url", routes::bookmarks);
        server.route("v3_ratings_url", routes::ratings);
        server.route("v3_gallery_url", routes::gallery);
        server.route("v3_live_qa_state", routes::liveQaState);
        server.route("v3_live_qa_questions", routes::question);
        server.route("files", routes::file);
    }

    /** What the app sent so far under key (bookmarks, ratings: arrays; questions: session oid -> array), for tests. */
    public static JsonElement received(StandInServer server, String key) {
        synchronized (server.data) {
            return server.data.getAsJsonObject("detail").get(key).deepCopy();
        }
    }

    private StandInServer.Response bookmarks(StandInServer.Request request) throws IOException {
        String ident = signedInIdent(request);
        if (ident == null) {
            return StandInServer.error(401, "invalid_access_token");
        }
        JsonArray bookmarks = detail.getAsJsonArray("bookmarks");
        switch (request.method) {
            case "POST": {
                JsonObject bookmark = request.json().getAsJsonObject("bookmark");
                if (bookmark == null || !bookmark.has("entity_oid")) {
                    return StandInServer.error(422, "bookmark needs entity_oid");
                }
                String entity = bookmark.get("entity_oid").getAsString();
                for (JsonElement element : bookmarks) {
                    JsonObject known = element.getAsJsonObject();
                    if (ident.equals(known.get("ident").getAsString()) && entity.equals(known.get("entity_oid").getAsString())) {
                        return answer(201, "bookmark", known);    // already bookmarked: the same bookmark
                    }
                }
                if (!bookmark.has("oid") || bookmark.get("oid").isJsonNull()) {
                    bookmark.addProperty("oid", "BMK-S" + nextOid++);
                }
                bookmark.addProperty("ident", ident);
                stamp(bookmark);
                bookmarks.add(bookmark);
                return answer(201, "bookmark", bookmark);
            }
            case "DELETE":
                if (request.path.isEmpty()) {
                    return StandInServer.error(404, "no bookmark named");
                }
                for (int i = 0; i < bookmarks.size(); i++) {
                    JsonObject known = bookmarks.get(i).getAsJsonObject();
                    if (ident.equals(known.get("ident").getAsString()) && request.path.get(0).equals(known.get("oid").getAsString())) {
                        bookmarks.remove(i);
                        return StandInServer.Response.json(200, new JsonObject());
                    }
                }
                return StandInServer.error(404, "unknown bookmark");
            case "GET": {
                JsonArray mine = new JsonArray();
                for (JsonElement element : bookmarks) {
                    if (ident.equals(element.getAsJsonObject().get("ident").getAsString())) {
                        mine.add(element);
                    }
                }
                JsonObject result = new JsonObject();
                result.add("bookmarks", mine);
                return StandInServer.Response.json(200, result);
            }
            default:
                return StandInServer.error(405, "method not allowed");
        }
    }

    private StandInServer.Response ratings(StandInServer.Request request) throws IOException {
        String ident = signedInIdent(request);
        if (ident == null) {
            return StandInServer.error(401, "invalid_access_token");
        }
        if (!"POST".equals(request.method)) {
            return StandInServer.error(405, "method not allowed");
        }
        JsonObject rating = request.json().getAsJsonObject("rating");
        if (rating == null || !rating.has("entity_oid") || !rating.has("rating")) {
            return StandInServer.error(422, "rating needs entity_oid and rating");
        }
        int value = rating.get("rating").getAsInt();
        if (value < 1 || value > 5) {
            return StandInServer.error(422, "rating must be 1 to 5");
        }
        JsonArray ratings = detail.getAsJsonArray("ratings");
        for (int i = 0; i < ratings.size(); i++) {
            JsonObject known = ratings.get(i).getAsJsonObject();
            if (ident.equals(known.get("ident").getAsString()) && rating.get("entity_oid").equals(known.get("entity_oid"))) {
                rating.add("oid", known.get("oid"));
                ratings.remove(i);
                break;
            }
        }
        if (!rating.has("oid") || rating.get("oid").isJsonNull()) {
            rating.addProperty("oid", "RAT-S" + nextOid++);
        }
        rating.addProperty("ident", ident);
        stamp(rating);
        ratings.add(rating);
        return answer(201, "rating", rating);
    }

    private StandInServer.Response gallery(StandInServer.Request request) {
        if (!"GET".equals(request.method) || request.path.isEmpty()) {
            return StandInServer.error(404, "no such gallery");
        }
        JsonObject result = new JsonObject();
        JsonElement photos = detail.getAsJsonObject("gallery").get(request.path.get(0));
        result.add("photos", photos == null ? new JsonArray() : photos.deepCopy());
        return StandInServer.Response.json(200, result);
    }

    private StandInServer.Response liveQaState(StandInServer.Request request) {
        if (request.path.isEmpty()) {
            return StandInServer.error(404, "no session named");
        }
        String session = request.path.get(0);
        JsonObject known = detail.getAsJsonObject("live_qa").getAsJsonObject(session);
        JsonObject attributes = new JsonObject();
        attributes.addProperty("enabled", known != null && known.get("enabled").getAsBoolean());
        attributes.addProperty("active", known != null && known.get("active").getAsBoolean());
        attributes.addProperty("moderator", false);
        JsonObject data = new JsonObject();
        data.addProperty("id", session);
        data.addProperty("type", "live_qa_states");
        data.add("attributes", attributes);
        if (known != null) {
            JsonObject links = new JsonObject();
            links.addProperty("create", server.baseUrl() + "/v3_live_qa_questions/" + session);
            data.add("links", links);
        }
        JsonObject result = new JsonObject();
        result.add("data", data);
        return StandInServer.Response.json(200, result);
    }

    private StandInServer.Response question(StandInServer.Request request) throws IOException {
        if (!"POST".equals(request.method) || request.path.isEmpty()) {
            return StandInServer.error(405, "method not allowed");
        }
        String session = request.path.get(0);
        JsonObject known = detail.getAsJsonObject("live_qa").getAsJsonObject(session);
        if (known == null || !known.get("active").getAsBoolean()) {
            return StandInServer.error(404, "no open Live Q&A for " + session);
        }
        JsonObject data = request.json().getAsJsonObject("data");
        JsonObject attributes = data == null ? null : data.getAsJsonObject("attributes");
        if (attributes == null || !attributes.has("body") || attributes.get("body").getAsString().trim().isEmpty()) {
            return StandInServer.error(422, "a question needs a body");
        }
        String ident = signedInIdent(request);
        attributes.addProperty("asker", ident == null ? "anonymous" : ident);
        data.addProperty("id", "Q-" + nextOid++);
        JsonObject questions = detail.getAsJsonObject("questions");
        if (!questions.has(session)) {
            questions.add(session, new JsonArray());
        }
        questions.getAsJsonArray(session).add(data);
        JsonObject result = new JsonObject();
        result.add("data", data);
        return StandInServer.Response.json(201, result);
    }

    /** GET /files/docs/<name>.pdf: a one-page PDF (keynote-slides.pdf beside this file); the rest is the server's. */
    private StandInServer.Response file(StandInServer.Request request) throws IOException {
        if (request.path.size() == 2 && "docs".equals(request.path.get(0)) && request.path.get(1).endsWith(".pdf")) {
            try (InputStream in = DetailRoutes.class.getResourceAsStream("keynote-slides.pdf")) {
                return new StandInServer.Response(200, "application/pdf", in.readAllBytes());
            }
        }
        return files != null ? files.handle(request) : StandInServer.error(404, "no such file");
    }

    private static StandInServer.Response answer(int status, String key, JsonObject row) {
        JsonObject result = new JsonObject();
        result.add(key, row);
        return StandInServer.Response.json(status, result);
    }

    private static void stamp(JsonObject row) {
        String now = HUB.format(LocalDateTime.now(ZoneOffset.UTC));
        if (!row.has("created_at") || row.get("created_at").isJsonNull()) {
            row.addProperty("created_at", now);
        }
        row.addProperty("updated_at", now);
    }

    /** The ident of the request's signed-in user, as the sign-in routes' profile answers for its Access-Token. */
    private String signedInIdent(StandInServer.Request request) throws IOException {
        JsonObject user = server.signedInUser(request);
        return user != null && user.has("ident") ? user.get("ident").getAsString() : null;
    }
}
