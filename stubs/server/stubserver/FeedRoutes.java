/*
 * Stand-in server routes: Activity feed, social wall, comments, shares and flags. Everything the app sends is kept in
 * memory, so the feed reflects posts, comments, flags and deletions. The signed-in user is the one the sign-in
 * routes' profile answers for the request's Access-Token (a photo upload carries it as the form field access_token).
 *   The event record (directory info URL, event_details_v2, and so the event fetch) gets "feeds" (a JSON string
 *   {"activity": <feed URL>, "social": <social wall URL>}) and the features social_wall and activity_feed_comments
 *   (socialWall(oid, false) turns the wall off for an event).
 *   GET    /v3_shares_url/feed/<event>[?page=n]   -> {"items":[activity-stream post], "next": <url> | null}, newest first
 *   POST   /v3_shares_url                         {"share":{body, entity_type, entity_oid, link, socials}} -> 201 {"share":{oid,...}}
 *   POST   /v3_shares_url/photos                  multipart (body, event_oid, access_token, file) -> 201 {"share":{oid,...}}
 *   DELETE /v3_shares_url/<post>                  the author's own post only (403 otherwise)
 *   GET    /v3_shares_url/<post>/comments[?page=n] -> {"data":[comment], "links":{"next": <url>}} newest first
 *   POST   /v3_shares_url/<post>/comments         {"comment":{"body"}} -> 201 {"data": comment}
 *   POST | DELETE /v3_shares_url/<post>/flag      -> {"flag":{"flagUrl","includesYou","totalItems"}}
 *   DELETE /v3_shares_url/comments/<comment>      the author's own comment only
 *   POST | DELETE /v3_shares_url/comments/<comment>/flag -> {"data": comment}
 *   GET    /social_wall/<event>[?page=n]          -> {"items":[{id, network, published, author_name, text, link}], "next"}
 * Writing needs a signed-in user (401 otherwise); feed and comment pages hold server.data's page_size items, wall
 * pages ten.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class FeedRoutes {
    private static final Map<StandInServer, FeedRoutes> INSTALLED = new HashMap<>();
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /** Social wall pages are longer than the list's screen, so its end is reached by scrolling. */
    private static final int WALL_PAGE_SIZE = 10;
    private static final DateTimeFormatter HUB = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

    /** A post of the activity feed. */
    public static final class Post {
        public final String oid;
        public final String event;
        public final String authorIdent;
        final String authorName;
        public final String body;
        public final boolean photo;
        final Instant published;
        final Set<String> likes = new LinkedHashSet<>();
        public final Set<String> flags = new LinkedHashSet<>();
        public final List<Comment> comments = new ArrayList<>();

        Post(String oid, String event, String authorIdent, String authorName, String body, boolean photo, Instant published) {
            this.oid = oid;
            this.event = event;
            this.authorIdent = authorIdent;
            this.authorName = authorName;
            this.body = body;
            this.photo = photo;
            this.published = published;
        }
    }

    /** A comment on a post. */
    public static final class Comment {
        public final String oid;
        final Post post;
        public final String authorIdent;
        final String authorName;
        public final String body;
        final Instant created;
        public final Set<String> flags = new LinkedHashSet<>();

        Comment(String oid, Post post, String authorIdent, String authorName, String body, Instant created) {
            this.oid = oid;
            this.post = post;
            this.authorIdent = authorIdent;
            this.authorName = authorName;
            this.body = body;
            this.created = created;
        }
    }

    private final StandInServer server;
    /** Every post, newest last. */
    public final List<Post> posts = new ArrayList<>();
    /** The file part of each photo share (its bytes read as text), by post oid. */
    public final Map<String, String> photos = new HashMap<>();
    /** Events whose social wall is off. */
    private final Set<String> wallOff = new LinkedHashSet<>();
    /** The event whose feed was read last (a share names no event: it goes to the feed the user is reading). */
    private String lastFeedEvent;

    private FeedRoutes(StandInServer server) {
        this.server = server;
        seed();
    }

    static void install(StandInServer server) {
        FeedRoutes routes = new FeedRoutes(server);
        synchronized (INSTALLED) {
            INSTALLED.put(server, routes);
        }
        server.route("v3_shares_url", routes::shares);
        server.route("social_wall", routes::socialWall);
        for (String name : new String[] {"api", "event_details_v2"}) {
            StandInServer.Route details = server.routeFor(name);
            if (details != null) {
                server.route(name, request -> routes.withFeeds(details.handle(request)));
            }
        }
    }

    /** The feed routes of a running server: the tests' way to look at and change what the feed holds. */
    public static FeedRoutes of(StandInServer server) {
        synchronized (INSTALLED) {
            return INSTALLED.get(server);
        }
    }

    /** Puts the seed back. */
    public void reset() {
        synchronized (server.data) {
            posts.clear();
            photos.clear();
            wallOff.clear();
            lastFeedEvent = null;
            seed();
        }
    }

    public void socialWall(String eventOid, boolean on) {
        synchronized (server.data) {
            if (on) {
                wallOff.remove(eventOid);
            } else {
                wallOff.add(eventOid);
            }
        }
    }

    public Post post(String oid) {
        synchronized (server.data) {
            for (Post post : posts) {
                if (post.oid.equals(oid)) {
                    return post;
                }
            }
            return null;
        }
    }

    /** Cloud Summit's feed: three posts (one of them Ada's), the first with seven comments (two pages). */
    private void seed() {
        Instant now = Instant.now();
        Post welcome = new Post("POST-WELCOME", "EV-SUMMIT", "jordan-blake", "Jordan Blake",
                "Great keynote this morning! Who is going to the reception tonight?", false, now.minusSeconds(3 * 3600));
        welcome.likes.add("priya-nair");
        welcome.likes.add("ada-attendee");
        String[][] comments = {
                {"priya-nair", "Priya Nair", "I will be there."},
                {"ada-attendee", "Ada Attendee", "Count me in!"},
                {"priya-nair", "Priya Nair", "See you at the bar."},
                {"jordan-blake", "Jordan Blake", "Doors open at 7."},
                {"priya-nair", "Priya Nair", "Is there a dress code?"},
                {"jordan-blake", "Jordan Blake", "Smart casual."},
                {"priya-nair", "Priya Nair", "Thanks, Jordan."}};
        for (int i = 0; i < comments.length; i++) {
            welcome.comments.add(new Comment("CMT-" + (i + 1), welcome, comments[i][0], comments[i][1], comments[i][2],
                    welcome.published.plusSeconds(60L * (i + 1))));
        }
        Post slides = new Post("POST-SLIDES", "EV-SUMMIT", "priya-nair", "Priya Nair",
                "Slides from the data pipelines talk are on the session page.", false, now.minusSeconds(2 * 3600));
        slides.likes.add("jordan-blake");
        Post ada = new Post("POST-ADA", "EV-SUMMIT", "ada-attendee", "Ada Attendee",
                "First time at Cloud Summit, happy to meet other product managers.", false, now.minusSeconds(3600));
        posts.add(welcome);
        posts.add(slides);
        posts.add(ada);
    }

    // ---- The event record ------------------------------------------------------------------------------------------

    private StandInServer.Response withFeeds(StandInServer.Response answer) {
        if (answer.status != 200 || !"application/json".equals(answer.type)) {
            return answer;
        }
        JsonObject json = JsonParser.parseString(new String(answer.body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject event = json.has("event") ? json.getAsJsonObject("event") : null;
        if (event == null || !event.has("oid")) {
            return answer;
        }
        String oid = event.get("oid").getAsString();
        JsonObject feeds = new JsonObject();
        feeds.addProperty("activity", server.baseUrl() + "/v3_shares_url/feed/" + oid);
        feeds.addProperty("social", server.baseUrl() + "/social_wall/" + oid);
        event.addProperty("feeds", feeds.toString());
        if (event.has("features")) {
            JsonArray features = JsonParser.parseString(event.get("features").getAsString()).getAsJsonArray();
            features.add("activity_feed_comments");
            if (!wallOff.contains(oid)) {
                features.add("social_wall");
            }
            event.addProperty("features", features.toString());
        }
        StandInServer.Response changed = StandInServer.Response.json(200, json);
        answer.headers.forEach(changed::header);
        return changed;
    }

    // ---- Shares, the feed, comments, flags -------------------------------------------------------------------------

    private StandInServer.Response shares(StandInServer.Request request) throws IOException {
        List<String> path = request.path;
        String method = request.method;
        if ("GET".equals(method) && path.size() == 2 && "feed".equals(path.get(0))) {
            return feed(request, path.get(1));
        }
        if ("POST".equals(method) && path.isEmpty()) {
            return share(request);
        }
        if ("POST".equals(method) && path.size() == 1 && "photos".equals(path.get(0))) {
            return photo(request);
        }
        if (path.size() >= 2 && "comments".equals(path.get(0))) {
            Comment comment = comment(path.get(1));
            if (comment == null) {
                return StandInServer.error(404, "no such comment");
            }
            if (path.size() == 3 && "flag".equals(path.get(2))) {
                return flagComment(request, comment);
            }
            if (path.size() == 2 && "DELETE".equals(method)) {
                return deleteComment(request, comment);
            }
            return StandInServer.error(405, "not supported");
        }
        Post post = path.isEmpty() ? null : post(path.get(0));
        if (post == null) {
            return StandInServer.error(404, "no such post");
        }
        if (path.size() == 1 && "DELETE".equals(method)) {
            return deletePost(request, post);
        }
        if (path.size() == 2 && "comments".equals(path.get(1))) {
            return "POST".equals(method) ? addComment(request, post) : comments(request, post);
        }
        if (path.size() == 2 && "flag".equals(path.get(1))) {
            return flagPost(request, post);
        }
        return StandInServer.error(405, "not supported");
    }

    private StandInServer.Response feed(StandInServer.Request request, String eventOid) throws IOException {
        String viewer = signedIn(request, null);
        lastFeedEvent = eventOid;
        List<Post> ofEvent = new ArrayList<>();
        for (int i = posts.size() - 1; i >= 0; i--) {
            if (posts.get(i).event.equals(eventOid)) {
                ofEvent.add(posts.get(i));
            }
        }
        int page = page(request);
        int size = pageSize();
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(ofEvent.size(), page * size); i++) {
            items.add(item(ofEvent.get(i), viewer));
        }
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        if (page * size < ofEvent.size()) {
            answer.addProperty("next", server.baseUrl() + "/v3_shares_url/feed/" + eventOid + "?page=" + (page + 1));
        } else {
            answer.add("next", com.google.gson.JsonNull.INSTANCE);
        }
        return StandInServer.Response.json(200, answer);
    }

    private StandInServer.Response share(StandInServer.Request request) throws IOException {
        String[] user = new String[2];
        if (signedIn(request, user) == null) {
            return StandInServer.error(401, "invalid_access_token");
        }
        JsonObject body = request.json();
        JsonObject share = body.has("share") && body.get("share").isJsonObject() ? body.getAsJsonObject("share") : null;
        String text = share != null && share.has("body") && !share.get("body").isJsonNull() ? share.get("body").getAsString() : "";
        String eventOid = eventOf(request);
        if (share == null || text.trim().isEmpty() || eventOid == null) {
            return StandInServer.error(422, "a share needs a body and an event");
        }
        Post post = new Post("POST-" + UUID.randomUUID(), eventOid, user[0], user[1], text, false, Instant.now());
        posts.add(post);
        return created(post, share);
    }

    private StandInServer.Response photo(StandInServer.Request request) throws IOException {
        Map<String, String> form = multipart(request);
        String token = form.get("access_token");
        String[] user = new String[2];
        StandInServer.Request asUser = new StandInServer.Request(request.method, request.path, request.query,
                token == null ? Map.of() : Map.of("Access-Token", List.of(token)), "");
        if (signedIn(asUser, user) == null) {
            return StandInServer.error(401, "invalid_access_token");
        }
        if (!form.containsKey("file") || form.get("event_oid") == null) {
            return StandInServer.error(422, "a photo share needs a file and an event");
        }
        Post post = new Post("POST-" + UUID.randomUUID(), form.get("event_oid"), user[0], user[1],
                form.getOrDefault("body", ""), true, Instant.now());
        posts.add(post);
        photos.put(post.oid, form.get("file"));
        return created(post, new JsonObject());
    }

    private StandInServer.Response created(Post post, JsonObject share) {
        JsonObject answer = share.deepCopy();
        answer.addProperty("oid", post.oid);
        answer.addProperty("body", post.body);
        answer.addProperty("created_at", HUB.format(post.published));
        JsonObject wrapped = new JsonObject();
        wrapped.add("share", answer);
        return StandInServer.Response.json(201, wrapped);
    }

    private StandInServer.Response deletePost(StandInServer.Request request, Post post) throws IOException {
        String ident = signedIn(request, null);
        if (ident == null) {
            return StandInServer.error(401, "invalid_access_token");
        }
        if (!ident.equals(post.authorIdent)) {
            return StandInServer.error(403, "only the author may delete a post");
        }
        posts.remove(post);
        return StandInServer.Response.json(200, new JsonObject());
    }

    private StandInServer.Response comments(StandInServer.Request request, Post post) throws IOException {
        String viewer = signedIn(request, null);
        List<Comment> newestFirst = new ArrayList<>(post.comments);
        java.util.Collections.reverse(newestFirst);
        int page = page(request);
        int size = pageSize();
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(newestFirst.size(), page * size); i++) {
            data.add(comment(newestFirst.get(i), viewer));
        }
        JsonObject links = new JsonObject();
        if (page * size < newestFirst.size()) {
            links.addProperty("next", commentsUrl(post) + "?page=" + (page + 1));
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        answer.add("links", links);
        return StandInServer.Response.json(200, answer);
    }

    private StandInServer.Response addComment(StandInServer.Request request, Post post) throws IOException {
        String[] user = new String[2];
        if (signedIn(request, user) == null) {
            return StandInServer.error(401, "invalid_access_token");
        }
        JsonObject body = request.json();
        JsonObject comment = body.has("comment") && body.get("comment").isJsonObject() ? body.getAsJsonObject("comment") : null;
        String text = comment != null && comment.has("body") && !comment.get("body").isJsonNull() ? comment.get("body").getAsString() : "";
        if (text.trim().isEmpty()) {
            return StandInServer.error(422, "a comment needs a body");
        }
        Comment added = new Comment("CMT-" + UUID.randomUUID(), post, user[0], user[1], text, Instant.now());
        post.comments.add(added);
        JsonObject answer = new JsonObject();
        answer.add("data", comment(added, user[0]));
        return StandInServer.Response.json(201, answer);
    }

    private StandInServer.Response deleteComment(StandInServer.Request request, Comment comment) throws IOException {
        String ident = signedIn(request, null);
        if (ident == null) {
            return StandInServer.error(401, "invalid_access_token");
        }
        if (!ident.equals(comment.authorIdent)) {
            return StandInServer.error(403, "only the author may delete a comment");
        }
        comment.post.comments.remove(comment);
        return StandInServer.Response.json(200, new JsonObject());
    }

    private StandInServer.Response flagPost(StandInServer.Request request, Post post) throws IOException {
        String ident = signedIn(request, null);
        if (ident == null) {
            return StandInServer.error(401, "invalid_access_token");
        }
        if ("POST".equals(request.method)) {
            post.flags.add(ident);
        } else if ("DELETE".equals(request.method)) {
            post.flags.remove(ident);
        } else {
            return StandInServer.error(405, "POST or DELETE");
        }
        JsonObject answer = new JsonObject();
        answer.add("flag", flag(post, ident));
        return StandInServer.Response.json(200, answer);
    }

    private StandInServer.Response flagComment(StandInServer.Request request, Comment comment) throws IOException {
        String ident = signedIn(request, null);
        if (ident == null) {
            return StandInServer.error(401, "invalid_access_token");
        }
        if ("POST".equals(request.method)) {
            comment.flags.add(ident);
        } else if ("DELETE".equals(request.method)) {
            comment.flags.remove(ident);
        } else {
            return StandInServer.error(405, "POST or DELETE");
        }
        JsonObject answer = new JsonObject();
        answer.add("data", comment(comment, ident));
        return StandInServer.Response.json(200, answer);
    }

    private Comment comment(String oid) {
        for (Post post : posts) {
            for (Comment comment : post.comments) {
                if (comment.oid.equals(oid)) {
                    return comment;
                }
            }
        }
        return null;
    }

    // ---- The JSON the app reads ------------------------------------------------------------------------------------

    private String commentsUrl(Post post) {
        return server.baseUrl() + "/v3_shares_url/" + post.oid + "/comments";
    }

    /** An activity-stream item (FeedItem): id, verb, published, actor, object (likes, comments, flag), target. */
    private JsonObject item(Post post, String viewer) {
        JsonObject actor = new JsonObject();
        actor.addProperty("id", post.authorIdent);
        actor.addProperty("ident", post.authorIdent);
        actor.addProperty("objectType", "person");
        actor.addProperty("displayName", post.authorName);
        actor.addProperty("image", server.baseUrl() + "/files/images/" + post.authorIdent + ".png");
        JsonObject object = new JsonObject();
        object.addProperty("id", post.oid);
        object.addProperty("objectType", post.photo ? "photo" : "text");
        object.addProperty("content", post.body);
        if (post.photo) {
            object.addProperty("image", server.baseUrl() + "/files/images/" + post.oid + ".png");
        }
        JsonObject likes = new JsonObject();
        likes.addProperty("likesUrl", server.baseUrl() + "/v3_shares_url/" + post.oid + "/likes");
        likes.addProperty("includesYou", viewer != null && post.likes.contains(viewer));
        likes.addProperty("totalItems", post.likes.size());
        object.add("likes", likes);
        JsonObject comments = new JsonObject();
        comments.addProperty("commentsUrl", commentsUrl(post));
        comments.addProperty("totalItems", post.comments.size());
        object.add("comments", comments);
        object.add("flag", flag(post, viewer));
        JsonObject target = new JsonObject();
        target.addProperty("id", post.event);
        target.addProperty("objectType", "event");
        JsonObject item = new JsonObject();
        item.addProperty("id", post.oid);
        item.addProperty("verb", "share");
        item.addProperty("published", ISO.format(post.published));
        item.add("actor", actor);
        item.add("object", object);
        item.add("target", target);
        return item;
    }

    private JsonObject flag(Post post, String viewer) {
        JsonObject flag = new JsonObject();
        flag.addProperty("flagUrl", server.baseUrl() + "/v3_shares_url/" + post.oid + "/flag");
        flag.addProperty("includesYou", viewer != null && post.flags.contains(viewer));
        flag.addProperty("totalItems", post.flags.size());
        return flag;
    }

    /** A comment (ShareComment): type, id, attributes, relationships, links (self, flag). */
    private JsonObject comment(Comment comment, String viewer) {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("oid", comment.oid);
        attributes.addProperty("body", comment.body);
        attributes.addProperty("created_at", ISO.format(comment.created));
        attributes.addProperty("contact_name", comment.authorName);
        attributes.addProperty("contact_avatar", server.baseUrl() + "/files/images/" + comment.authorIdent + ".png");
        attributes.addProperty("contact_oid", comment.authorIdent);
        attributes.addProperty("contact_ident", comment.authorIdent);
        attributes.addProperty("flag_includes_you", viewer != null && comment.flags.contains(viewer));
        JsonObject share = new JsonObject();
        share.addProperty("type", "shares");
        share.addProperty("id", comment.post.oid);
        JsonObject shareRelation = new JsonObject();
        shareRelation.add("data", share);
        JsonObject relationships = new JsonObject();
        relationships.add("share", shareRelation);
        JsonObject links = new JsonObject();
        links.addProperty("self", server.baseUrl() + "/v3_shares_url/comments/" + comment.oid);
        links.addProperty("flag", server.baseUrl() + "/v3_shares_url/comments/" + comment.oid + "/flag");
        JsonObject json = new JsonObject();
        json.addProperty("type", "comments");
        json.addProperty("id", comment.oid);
        json.add("attributes", attributes);
        json.add("relationships", relationships);
        json.add("links", links);
        return json;
    }

    // ---- The social wall -------------------------------------------------------------------------------------------

    /** Thirteen posts gathered from the social networks (two pages of ten), newest first. */
    private StandInServer.Response socialWall(StandInServer.Request request) {
        if (request.path.size() != 1 || !"GET".equals(request.method)) {
            return StandInServer.error(404, "no such wall");
        }
        String eventOid = request.path.get(0);
        String[][] wall = {
                {"twitter", "Sam Ortiz", "Loving the energy at #CloudSummit"},
                {"instagram", "Lena Fischer", "View from the Main Hall #CloudSummit"},
                {"twitter", "Marco Rossi", "Roadmap session was packed #CloudSummit"},
                {"twitter", "Aiko Tanaka", "Coffee break networking done right"},
                {"instagram", "Tom Becker", "Badge picked up, ready to go"},
                {"twitter", "Nina Petrova", "Day one of #CloudSummit starts now"},
                {"twitter", "Omar Haddad", "Travelling to Berlin for #CloudSummit"},
                {"instagram", "Julia Costa", "Sketch notes from the keynote"},
                {"twitter", "Ben Walker", "Great demo at the Harbor Systems booth"},
                {"twitter", "Chen Wei", "Lunch in the courtyard, perfect weather"},
                {"instagram", "Eva Novak", "Speaker selfie with Helena"},
                {"twitter", "Liam Murphy", "Note to self: bring a charger"},
                {"twitter", "Sara Lind", "The venue map in the app is handy"}};
        Instant now = Instant.now();
        int page = page(request);
        int size = WALL_PAGE_SIZE;
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(wall.length, page * size); i++) {
            JsonObject item = new JsonObject();
            item.addProperty("id", "WALL-" + eventOid + "-" + (i + 1));
            item.addProperty("network", wall[i][0]);
            item.addProperty("published", HUB.format(now.minusSeconds(600L * (i + 1))));
            item.addProperty("author_name", wall[i][1]);
            item.addProperty("text", wall[i][2]);
            item.addProperty("link", "https://social.example.com/" + wall[i][0] + "/" + (i + 1));
            items.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        if (page * size < wall.length) {
            answer.addProperty("next", server.baseUrl() + "/social_wall/" + eventOid + "?page=" + (page + 1));
        } else {
            answer.add("next", com.google.gson.JsonNull.INSTANCE);
        }
        return StandInServer.Response.json(200, answer);
    }

    // ---- Helpers ---------------------------------------------------------------------------------------------------

    private int pageSize() {
        return server.data.has("page_size") ? server.data.get("page_size").getAsInt() : 5;
    }

    private static int page(StandInServer.Request request) {
        try {
            return Math.max(1, Integer.parseInt(request.query.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** The event a share is for: the request names none, so the one whose feed was read last. */
    private String eventOf(StandInServer.Request request) {
        String event = request.query.get("event_oid");
        if (event != null) {
            return event;
        }
        List<String> header = request.headers.get("Event-Oid");
        if (header != null && !header.isEmpty()) {
            return header.get(0);
        }
        return lastFeedEvent;
    }

    /**
     * The ident of the request's signed-in user (null when none), as the sign-in routes' profile answers for its
     * Access-Token; user, when given, gets the ident and the display name.
     */
    private String signedIn(StandInServer.Request request, String[] user) throws IOException {
        JsonObject extra = server.signedInUser(request);
        String ident = extra != null && extra.has("ident") ? extra.get("ident").getAsString() : null;
        if (user != null && extra != null) {
            user[0] = ident;
            user[1] = (text(extra, "first_name") + " " + text(extra, "last_name")).trim();
        }
        return ident;
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** The fields of a multipart/form-data body (a file part's value is its content as text). */
    private static Map<String, String> multipart(StandInServer.Request request) {
        Map<String, String> form = new HashMap<>();
        List<String> type = request.headers.get("Content-type");
        String contentType = type == null || type.isEmpty() ? "" : type.get(0);
        int at = contentType.indexOf("boundary=");
        if (at < 0 || request.body == null) {
            return form;
        }
        String boundary = "--" + contentType.substring(at + 9).replace("\"", "").trim();
        for (String part : request.body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            int name = headers.indexOf("name=\"");
            if (name < 0) {
                continue;
            }
            String key = headers.substring(name + 6, headers.indexOf('"', name + 6));
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            form.put(key, value);
        }
        return form;
    }

}
