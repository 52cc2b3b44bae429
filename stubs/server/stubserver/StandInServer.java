/*
 * Stand-in for the app's server (the real one cannot be had here). A small HTTP server on loopback that keeps its
 * data in memory, seeded from seed.json beside this file, and answers the calls the app makes. Every URL the app
 * builds is "<base>/<url type in lower case>[/...]" (CompassUriBuilder), so the first path segment picks the route.
 * Tests and the start command run it in-process: StandInServer.start(0) picks a free port and sets the system property
 * bearing.server.url that the app's host table reads.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInServer {
    /** One route: the request's method, the path segments after the route name, the query, the body. */
    public interface Route {
        Response handle(Request request) throws IOException;
    }

    public static final class Request {
        public final String method;
        public final List<String> path;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(String method, List<String> path, Map<String, String> query, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public JsonObject json() {
            return body == null || body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        }
    }

    public static final class Response {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        public Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public static Response json(int status, JsonElement json) {
            return new Response(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static StandInServer running;

    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();
    /** The server's data: what the seed holds, changed by the calls it is sent. */
    final JsonObject data;
    final LocalDate today = LocalDate.now(java.time.ZoneOffset.UTC);
    /** Every request received, "METHOD /path?query", for tests to look at. */
    public final List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final AtomicInteger inFlight = new AtomicInteger();
    /** Routes (first path segments) that answer 500 while listed: a test's way to break the server. */
    public final java.util.Set<String> broken = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Milliseconds to wait after each KiB of an archive: a test's way to make downloads take time. */
    public volatile int slowMs;

    private StandInServer(int port) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("seed.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        routes.put("v3_event_list_directory", this::eventList);
        routes.put("v3_global_event_list_directory", this::eventList);
        routes.put("files", this::file);
        EventRoutes.install(this);
        AccountRoutes.install(this);
        AnalyticsRoutes.install(this);
        GuideRoutes.install(this);
        DetailRoutes.install(this);
        ScheduleRoutes.install(this);
        AttendeeRoutes.install(this);
        MapRoutes.install(this);
        PushRoutes.install(this);
        MessagingRoutes.install(this);
        FeedRoutes.install(this);
        GameRoutes.install(this);
        SyncRoutes.install(this);    // last: sync answers take precedence over simpler ones installed above
        http.start();
    }

    /** Answers requests whose first path segment is name. */
    void route(String name, Route route) {
        routes.put(name, route);
    }

    /** The route that answers name (another route file's, to answer inside the calling request), or null. */
    Route routeFor(String name) {
        return routes.get(name);
    }

    /**
     * The signed-in user whose Access-Token the request carries, as the sign-in routes' profile answers it (its
     * "extra" object: ident, oid, names), or null without a token or when the token is refused.
     */
    JsonObject signedInUser(Request request) throws IOException {
        List<String> token = request.headers.get("Access-Token");
        Route profile = routes.get("v3_user_profile");
        if (token == null || token.isEmpty() || token.get(0) == null || token.get(0).isEmpty() || profile == null) {
            return null;
        }
        Response answer = profile.handle(new Request("GET", List.of(), Map.of(), Map.of("Access-Token", List.of(token.get(0))), ""));
        if (answer.status != 200) {
            return null;
        }
        JsonObject user = JsonParser.parseString(new String(answer.body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("user");
        return user.has("extra") ? user.getAsJsonObject("extra") : user;
    }

    /** Starts the server (port 0: any free port) and points the app at it. */
    public static synchronized StandInServer start(int port) throws IOException {
        if (running == null) {
            running = new StandInServer(port);
            System.setProperty("bearing.server.url", running.baseUrl());
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** True while no request is being answered. */
    public boolean isIdle() {
        return inFlight.get() == 0;
    }

    private void serve(HttpExchange exchange) throws IOException {
        inFlight.incrementAndGet();
        try {
            URI uri = exchange.getRequestURI();
            List<String> segments = new ArrayList<>();
            for (String s : uri.getRawPath().split("/")) {
                if (!s.isEmpty()) segments.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (log) {
                log.add(exchange.getRequestMethod() + " " + uri);
            }
            Route route = segments.isEmpty() ? null : routes.get(segments.get(0));
            Response response;
            if (route != null && broken.contains(segments.get(0))) {
                response = error(500, "broken on purpose");
            } else if (route == null) {
                response = error(404, "no such resource");
            } else {
                synchronized (data) {
                    response = route.handle(new Request(exchange.getRequestMethod(), segments.subList(1, segments.size()),
                            query(uri.getRawQuery()), exchange.getRequestHeaders(), body));
                }
            }
            exchange.getResponseHeaders().set("Content-Type", response.type);
            response.headers.forEach(exchange.getResponseHeaders()::set);
            exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int from = 0; from < response.body.length; from += 1024) {
                    out.write(response.body, from, Math.min(1024, response.body.length - from));
                    if (slowMs > 0 && "application/zip".equals(response.type)) {
                        out.flush();
                        Thread.sleep(slowMs);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } catch (IOException gone) {
            exchange.close();    // the app hung up (a cancelled download)
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] message = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, message.length);
            exchange.getResponseBody().write(message);
            exchange.close();
        } finally {
            inFlight.decrementAndGet();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static Response error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return Response.json(status, error);
    }

    /** GET /files/icons/<event oid>.png, /files/images/<name>.png: every image is the same placeholder. */
    private Response file(Request request) throws IOException {
        if (request.path.size() == 2 && ("icons".equals(request.path.get(0)) || "images".equals(request.path.get(0)))) {
            try (InputStream in = StandInServer.class.getResourceAsStream("event_icon.png")) {
                return new Response(200, "image/png", in.readAllBytes());
            }
        }
        return error(404, "no such file");
    }

    // ---- Event directory ------------------------------------------------------------------------------------

    String date(JsonObject event, String offsetKey) {
        return today.plusDays(event.get(offsetKey).getAsLong()).toString();
    }

    /** The directory's view of an event. */
    JsonObject directoryEntry(JsonObject event) {
        JsonObject entry = new JsonObject();
        for (String key : new String[] {"oid", "name", "locality", "type"}) {
            entry.add(key, event.get(key));
        }
        entry.addProperty("start_date", date(event, "start"));
        entry.addProperty("end_date", date(event, "end"));
        entry.addProperty("icon_url", baseUrl() + "/files/icons/" + event.get("oid").getAsString() + ".png");
        entry.addProperty("directory_info_url", baseUrl() + "/api/client/event_directory/" + event.get("oid").getAsString());
        entry.addProperty("login_required", event.has("login_required") && event.get("login_required").getAsBoolean());
        entry.addProperty("preview", event.has("preview") && event.get("preview").getAsBoolean());
        return entry;
    }

    /**
     * GET ?window=current|past[&hidden=true&search=q][&page=n]: current and upcoming events oldest first, past ones
     * newest first, a page at a time. Hidden events only show to a search for their short code; public ones match
     * a search on name, locality or short code. Current pages link "next", past pages link "prev".
     */
    private Response eventList(Request request) {
        boolean past = "past".equals(request.query.get("window"));
        String search = request.query.getOrDefault("search", "").trim().toLowerCase(Locale.US);
        boolean withHidden = "true".equals(request.query.get("hidden"));
        boolean withPreview = "true".equals(request.query.get("preview"));
        List<JsonObject> matches = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("events")) {
            JsonObject event = element.getAsJsonObject();
            boolean ended = today.plusDays(event.get("end").getAsLong()).isBefore(today);
            if (ended != past) continue;
            if (event.has("preview") && event.get("preview").getAsBoolean() && !withPreview) continue;
            String code = event.get("short_code").getAsString().toLowerCase(Locale.US);
            if ("hidden".equals(event.get("type").getAsString())) {
                if (!withHidden || !code.equals(search)) continue;
            } else if (!search.isEmpty()) {
                String text = (event.get("name").getAsString() + " " + event.get("locality").getAsString()).toLowerCase(Locale.US);
                if (!text.contains(search) && !code.equals(search)) continue;
            }
            matches.add(event);
        }
        Comparator<JsonObject> byStart = Comparator.comparingLong(e -> e.get("start").getAsLong());
        matches.sort(past ? byStart.reversed() : byStart);

        int pageSize = data.get("page_size").getAsInt();
        int page = Integer.parseInt(request.query.getOrDefault("page", "1"));
        int from = Math.min((page - 1) * pageSize, matches.size());
        int to = Math.min(from + pageSize, matches.size());
        JsonArray events = new JsonArray();
        for (JsonObject event : matches.subList(from, to)) {
            events.add(directoryEntry(event));
        }
        // Each past page goes out oldest first; the app reads it from its end, newest first.
        if (past) {
            JsonArray reversed = new JsonArray();
            for (int i = events.size() - 1; i >= 0; i--) reversed.add(events.get(i));
            events = reversed;
        }
        JsonElement more = JsonNull.INSTANCE;
        if (to < matches.size()) {
            Map<String, String> next = new LinkedHashMap<>(request.query);
            next.put("page", String.valueOf(page + 1));
            StringBuilder url = new StringBuilder(baseUrl()).append("/v3_event_list_directory?");
            next.forEach((k, v) -> url.append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(v, StandardCharsets.UTF_8)).append('&'));
            url.setLength(url.length() - 1);
            more = new com.google.gson.JsonPrimitive(url.toString());
        }
        JsonObject links = new JsonObject();
        links.add("next", past ? JsonNull.INSTANCE : more);
        links.add("prev", past ? more : JsonNull.INSTANCE);
        JsonObject result = new JsonObject();
        result.add("events", events);
        result.add("links", links);
        return Response.json(200, result);
    }
}
