/* Stand-in server routes: event details, event access and the event archives (assets, themes, icon packs, database). */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class EventRoutes {
    /** The archives an event download fetches, by the file name in their URL. */
    private static final String[] ARCHIVES = {"assets", "event_themes", "icon_packs", "database"};

    private final StandInServer server;
    /** Each event's database (built from event_db.sql, dated from the event's start, when first asked for). */
    private final java.util.Map<String, byte[]> eventDatabases = new java.util.HashMap<>();
    /** "event oid device" of each device that gave a locked event's code: the event is open to it from then on. */
    private final java.util.Set<String> granted = new java.util.HashSet<>();

    private EventRoutes(StandInServer server) {
        this.server = server;
    }

    static void install(StandInServer server) {
        EventRoutes routes = new EventRoutes(server);
        // <base>/api/client/v2/event_directory/<oid>: the directory's info URL, as the app rewrites it
        server.route("api", request -> request.path.size() == 4 && "event_directory".equals(request.path.get(2))
                ? routes.details(request.path.get(3), request.query.get("short_code"), request)
                : StandInServer.error(404, "no such resource"));
        server.route("event_details_v2", request -> routes.details(request.path.get(0), null, request));
        server.route("v3_check_event_access", request -> routes.checkAccess(request.path.get(0), request));
        server.route("packages", routes::archive);
    }

    JsonObject event(String oid) {
        for (var element : server.data.getAsJsonArray("events")) {
            if (element.getAsJsonObject().get("oid").getAsString().equals(oid)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** The device (header Udid) a request comes from. */
    private static String device(StandInServer.Request request) {
        List<String> udid = request.headers.get("Udid");
        return udid == null || udid.isEmpty() ? "" : udid.get(0);
    }

    /**
     * A locked event's details need its short code, or a device that gave it before; a hidden one's is known to
     * whoever found it by its code.
     */
    private StandInServer.Response details(String oid, String shortCode, StandInServer.Request request) throws IOException {
        JsonObject event = event(oid);
        if (event == null) {
            return StandInServer.error(404, "no such event");
        }
        if ("locked".equals(event.get("type").getAsString()) && !granted.contains(oid + " " + device(request))
                && !event.get("short_code").getAsString().equalsIgnoreCase(String.valueOf(shortCode))) {
            return StandInServer.error(403, "event code required");
        }
        String base = server.baseUrl() + "/packages/" + oid + "/";
        JsonObject details = server.directoryEntry(event);
        details.addProperty("short_name", event.get("short_code").getAsString());
        details.addProperty("event_description", "Welcome to " + event.get("name").getAsString() + ".");
        details.addProperty("time_zone", "UTC");
        details.addProperty("start_datetime", server.date(event, "start") + "T08:00:00Z");
        details.addProperty("end_datetime", server.date(event, "end") + "T18:00:00Z");
        details.addProperty("venue", event.get("locality").getAsString());
        details.addProperty("database_url", base + "database.zip");
        details.addProperty("database_size", database(oid).length);
        JsonObject packages = new JsonObject();
        packages.addProperty("assets", base + "assets.zip");
        packages.addProperty("event_themes", base + "event_themes.zip");
        packages.addProperty("icon_packs", base + "icon_packs.zip");
        details.add("asset_packages", packages);
        details.addProperty("event_directory_icon_url", details.get("icon_url").getAsString());
        details.addProperty("event_thumb_url", details.get("icon_url").getAsString());
        JsonArray features = new JsonArray();
        features.addAll(server.data.getAsJsonArray("event_features"));
        if (event.has("event_features")) {
            features.addAll(event.getAsJsonArray("event_features"));
        }
        details.addProperty("features", features.toString());
        details.addProperty("published", true);
        details.addProperty("is_private", !"public".equals(event.get("type").getAsString()));
        details.addProperty("is_hidden", "hidden".equals(event.get("type").getAsString()));
        details.addProperty("compliance", "{\"checkin\":true,\"messaging\":true}");
        details.addProperty("rating_disabled", false);    // sessions may be rated (Event.isRatingEnabled)
        details.addProperty("appointment_mode", "native");
        details.addProperty("session_capacity_integration_enabled",
                event.has("session_capacity_integration_enabled") && event.get("session_capacity_integration_enabled").getAsBoolean());
        details.addProperty("package_encryption_key", "package-key-" + oid);
        JsonObject result = new JsonObject();
        result.add("event", details);
        return StandInServer.Response.json(200, result);
    }

    /** POST {short_code}: the right code gets the event's secret and opens the event to the device; a wrong one is refused. */
    private StandInServer.Response checkAccess(String oid, StandInServer.Request request) {
        JsonObject body = request.json();
        JsonObject event = event(oid);
        if (event == null) {
            return StandInServer.error(404, "no such event");
        }
        String code = body.has("short_code") && !body.get("short_code").isJsonNull() ? body.get("short_code").getAsString() : "";
        if (!event.get("short_code").getAsString().equalsIgnoreCase(code.trim())) {
            return StandInServer.error(403, "wrong event code");
        }
        granted.add(oid + " " + device(request));
        JsonObject result = new JsonObject();
        result.addProperty("event_secret", "secret-" + oid);
        return StandInServer.Response.json(200, result);
    }

    /** GET /packages/<oid>/<archive>.zip, resumable with "Range: bytes=<from>-". */
    private StandInServer.Response archive(StandInServer.Request request) throws IOException {
        if (request.path.size() != 2 || event(request.path.get(0)) == null) {
            return StandInServer.error(404, "no such package");
        }
        String name = request.path.get(1).replace(".zip", "");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            switch (name) {
                case "assets":
                    add(zip, "theme.json", theme(server).getBytes(StandardCharsets.UTF_8));
                    add(zip, "placeholder.png", resource("event_icon.png"));
                    break;
                case "event_themes":
                case "icon_packs":
                    add(zip, "placeholder.png", resource("event_icon.png"));
                    break;
                case "database":
                    add(zip, request.path.get(0) + ".sqlite3", database(request.path.get(0)));
                    break;
                default:
                    return StandInServer.error(404, "no such package " + List.of(ARCHIVES));
            }
        }
        byte[] body = bytes.toByteArray();
        List<String> range = request.headers.get("Range");
        if (range != null && range.get(0).startsWith("bytes=")) {
            int from = Integer.parseInt(range.get(0).substring(6, range.get(0).indexOf('-')));
            byte[] rest = java.util.Arrays.copyOfRange(body, Math.min(from, body.length), body.length);
            return new StandInServer.Response(206, "application/zip", rest)
                    .header("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        return new StandInServer.Response(200, "application/zip", body);
    }

    private static void add(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    /** theme.json, its image URLs pointing at this server. */
    static String theme(StandInServer server) throws IOException {
        return new String(resource("theme.json"), StandardCharsets.UTF_8).replace("http://127.0.0.1:8089", server.baseUrl());
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = EventRoutes.class.getResourceAsStream(name)) {
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }

    /** The event's database: event_db.sql run into a fresh SQLite file, its dates shifted to the event's start. */
    private synchronized byte[] database(String oid) throws IOException {
        byte[] eventDatabase = eventDatabases.get(oid);
        if (eventDatabase == null) {
            File file = File.createTempFile("event", ".sqlite3");
            file.delete();
            String script = new String(resource("event_db.sql"), StandardCharsets.UTF_8)
                    .replace("'http://127.0.0.1:8089'", "'" + server.baseUrl() + "'")
                    .replaceFirst("\\b0(\\s+AS day_shift)", event(oid).get("start").getAsLong() + "$1");
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
                 Statement statement = db.createStatement()) {
                db.setAutoCommit(false);
                for (String sql : statements(script)) {
                    statement.execute(sql);
                }
                db.commit();
            } catch (SQLException e) {
                throw new IOException("event_db.sql: " + e.getMessage(), e);
            }
            eventDatabase = Files.readAllBytes(file.toPath());
            eventDatabases.put(oid, eventDatabase);
            file.delete();
        }
        return eventDatabase;
    }

    /** Splits a script into statements at semicolons outside quotes, comments and trigger bodies. */
    static List<String> statements(String script) {
        List<String> statements = new java.util.ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        int depth = 0;
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            if (quote == 0 && c == '-' && script.startsWith("--", i)) {
                int end = script.indexOf('\n', i);
                i = end < 0 ? script.length() : end;
                current.append('\n');
                continue;
            }
            current.append(c);
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (Character.isLetter(c) && (i == 0 || !Character.isLetterOrDigit(script.charAt(i - 1)))) {
                String word = script.substring(i, Math.min(script.length(), i + 5)).toUpperCase(java.util.Locale.US);
                if (word.startsWith("BEGIN") && !script.substring(i).toUpperCase(java.util.Locale.US).matches("(?s)BEGIN\\s*(TRANSACTION|;).*")) depth++;
                if (word.startsWith("END") && (i + 3 >= script.length() || !Character.isLetterOrDigit(script.charAt(i + 3))) && depth > 0) depth--;
            } else if (c == ';' && depth == 0) {
                if (!current.toString().trim().equals(";")) statements.add(current.toString().trim());
                current.setLength(0);
            }
        }
        if (!current.toString().trim().isEmpty()) statements.add(current.toString().trim());
        return statements;
    }
}
