/*
 * Stand-in server routes: event sync. The server keeps its own copy of the event database (event_db.sql run into an
 * in-memory SQLite database, the same seed the event download ships) and a log of every change made to it since,
 * each stamped with the server's clock (UTC, "yyyy-MM-dd HH:mm:ss.SSS", strictly increasing). A sync asks what
 * changed after the date of its last answer ("since") and gets just that.
 *   GET /v3_sync_row_counts?since=<date>     -> {"response_date": <now>, "database_download_url": url | null,
 *        "row_counts":[{"table_name","new_count","updated_count","deleted_count","changes_url","deletions_url"}]}
 *        one entry per table with changes after since (a row's last change counts: deleted, else new if it was
 *        added after since, else updated). No since, or one older than the last requireBigSync(): no row counts but
 *        database_download_url, the whole database to download again (a big sync).
 *   GET /v3_sync_changes/<table>?since=<date>    -> {"array":[the table's rows added or changed after since]}
 *   GET /v3_sync_deletions/<table>?since=<date>  -> {"array":[{"deleted_item":{oid, entity_table_name,
 *        entity_record_oid, created_at, updated_at}}]} for the rows deleted after since
 *   GET /v3_sync_database/database.zip       -> the server's database as it is now (<name>.sqlite3 in a zip), its
 *        event setting lastDownSyncUTC set to the moment it was made, so the next sync asks from there
 *   GET /v3_event_theme                      -> {"theme":{"colors":{...},"images":{key:{path,uri,custom}}}}
 *        (theme.json as the event download ships it, with the changes made since)
 *   GET /v3_event_fetch_url/<event oid>[?timeframe=timeline][&preview=preview]
 *                                            -> {"event":{the event details, with the changes made since},
 *        "has_hidden_events": "true"|"false"}
 *   GET /v3_sync_user_aggregate?since=<date> (signed in) -> {"aggregate":{"bookmarks":[{"bookmark":{..}}],
 *        "notes":[..], "ratings":[..], "checkins":[..], "photos":[..], "schedule_items":[..],
 *        "schedule_item_invitees":[..], "deleted_items":[..]}} the signed-in user's items changed after since
 *        | 401 not signed in
 *   GET /stand_in_sync/<action>?...          the calls below over HTTP, for the program's start: change_row
 *        (table, oid, column, value), add_row (table, oid, then column=value pairs), delete_row (table, oid),
 *        require_big_sync, theme_color (key, rgb), theme_image (key, name), event (oid, key, value),
 *        user_item (ident, type, then column=value pairs), delete_user_item (ident, type, oid), reset
 * Tests change the data through SyncRoutes.of(server): changeRow, addRow, deleteRow, requireBigSync,
 * changeThemeColor, changeThemeImage, changeEvent, putUserItem, deleteUserItem; reset() puts the seed back (the
 * server outlives a test).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class SyncRoutes {
    private static final DateTimeFormatter HUB = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            .withZone(ZoneOffset.UTC);
    /** The user aggregate's types, plural (the answer's keys) to singular (each row's wrapper). */
    private static final Map<String, String> AGGREGATE_TYPES = new LinkedHashMap<>();

    static {
        AGGREGATE_TYPES.put("bookmarks", "bookmark");
        AGGREGATE_TYPES.put("notes", "note");
        AGGREGATE_TYPES.put("ratings", "rating");
        AGGREGATE_TYPES.put("checkins", "checkin");
        AGGREGATE_TYPES.put("photos", "photo");
        AGGREGATE_TYPES.put("schedule_items", "schedule_item");
        AGGREGATE_TYPES.put("schedule_item_invitees", "schedule_item_invitee");
        AGGREGATE_TYPES.put("deleted_items", "deleted_item");
    }

    private static final Map<StandInServer, SyncRoutes> INSTALLED = Collections.synchronizedMap(new WeakHashMap<>());

    /** One change of the event database: a row of a table added, changed or deleted at a moment. */
    private static final class Change {
        final String table;
        final String oid;
        final String kind;
        final String at;

        Change(String table, String oid, String kind, String at) {
            this.table = table;
            this.oid = oid;
            this.kind = kind;
            this.at = at;
        }
    }

    private final StandInServer server;
    /** The server's event database (made from event_db.sql when first needed). */
    private Connection db;
    private final List<Change> changes = new ArrayList<>();
    private long lastTick;
    /** When the server last decided that every device must download the database again (null: never). */
    private String bigSyncFrom;
    /** The event theme as served: theme.json's "theme", changed by changeThemeColor / changeThemeImage. */
    private JsonObject theme;
    /** Changes of each event's record (event oid -> key -> value) laid over its details. */
    private final Map<String, JsonObject> eventChanges = new HashMap<>();
    /** The directory's values that changeEvent replaced (event oid -> key -> seed value), for reset. */
    private final Map<String, JsonObject> eventSeed = new HashMap<>();
    /** Each user's items (ident -> aggregate type -> oid -> row, with its updated_at). */
    private final Map<String, Map<String, Map<String, JsonObject>>> userItems = new HashMap<>();
    private int nextDeletion = 1;

    private SyncRoutes(StandInServer server) {
        this.server = server;
        theme = seedTheme();
    }

    private JsonObject seedTheme() {
        try {
            return JsonParser.parseString(EventRoutes.theme(server)).getAsJsonObject().getAsJsonObject("theme");
        } catch (IOException e) {
            throw new IllegalStateException("theme.json: " + e.getMessage(), e);
        }
    }

    static void install(StandInServer server) {
        SyncRoutes routes = new SyncRoutes(server);
        INSTALLED.put(server, routes);
        server.route("v3_sync_row_counts", routes::rowCounts);
        server.route("v3_sync_changes", routes::tableChanges);
        server.route("v3_sync_deletions", routes::tableDeletions);
        server.route("v3_sync_database", routes::database);
        server.route("v3_event_theme", request -> StandInServer.Response.json(200, routes.themeAnswer()));
        server.route("v3_event_fetch_url", routes::eventRecord);
        server.route("v3_sync_user_aggregate", routes::userAggregate);
        server.route("stand_in_sync", routes::admin);
    }

    /** The sync routes of a running server: the tests' way to change what the server holds. */
    public static SyncRoutes of(StandInServer server) {
        return INSTALLED.get(server);
    }

    // ---- Changing the server's data (tests, the program's start) ------------------------------------------------

    /** Puts the seed back: the event database, its change log, the theme, the event records and the user items. */
    public void reset() {
        synchronized (server.data) {
            if (db != null) {
                try {
                    db.close();
                } catch (SQLException ignored) {
                    // a fresh one is made when next needed
                }
                db = null;
            }
            changes.clear();
            bigSyncFrom = null;
            theme = seedTheme();
            for (Map.Entry<String, JsonObject> seed : eventSeed.entrySet()) {
                for (JsonElement element : server.data.getAsJsonArray("events")) {
                    JsonObject event = element.getAsJsonObject();
                    if (event.get("oid").getAsString().equals(seed.getKey())) {
                        seed.getValue().entrySet().forEach(entry -> event.add(entry.getKey(), entry.getValue()));
                    }
                }
            }
            eventSeed.clear();
            eventChanges.clear();
            userItems.clear();
        }
    }

    /** Sets one column of a row of the event database; the row counts as changed from now on. */
    public void changeRow(String table, String oid, String column, Object value) {
        synchronized (server.data) {
            String at = tick();
            Set<String> columns = columns(table);
            if (!columns.contains(column)) {
                throw new IllegalArgumentException("no column " + table + "." + column);
            }
            int updated = update("UPDATE " + table + " SET " + column + " = ?, updated_at = ?, updated_by = 'S' WHERE oid = ?",
                    value, at, oid);
            if (updated == 0) {
                throw new IllegalArgumentException("no row " + table + " " + oid);
            }
            changes.add(new Change(table, oid, "updated", at));
        }
    }

    /** Adds a row (values by column; "oid" needed) to a table of the event database. */
    public void addRow(String table, Map<String, ?> values) {
        synchronized (server.data) {
            String at = tick();
            Set<String> columns = columns(table);
            Map<String, Object> row = new LinkedHashMap<>(values);
            row.put("created_at", at);
            row.put("updated_at", at);
            row.put("updated_by", "S");
            if (!(row.get("oid") instanceof String)) {
                throw new IllegalArgumentException("a new row needs its oid");
            }
            List<Object> args = new ArrayList<>();
            StringBuilder names = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                if (!columns.contains(entry.getKey()) || "pk".equals(entry.getKey())) {
                    throw new IllegalArgumentException("no column " + table + "." + entry.getKey());
                }
                names.append(names.length() == 0 ? "" : ", ").append(entry.getKey());
                marks.append(marks.length() == 0 ? "?" : ", ?");
                args.add(entry.getValue());
            }
            update("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")", args.toArray());
            changes.add(new Change(table, (String) row.get("oid"), "new", at));
        }
    }

    /** Deletes a row of the event database. */
    public void deleteRow(String table, String oid) {
        synchronized (server.data) {
            String at = tick();
            columns(table);
            if (update("DELETE FROM " + table + " WHERE oid = ?", oid) == 0) {
                throw new IllegalArgumentException("no row " + table + " " + oid);
            }
            changes.add(new Change(table, oid, "deleted", at));
        }
    }

    /** From now on a device that synced before this moment must download the whole database again. */
    public void requireBigSync() {
        synchronized (server.data) {
            bigSyncFrom = tick();
        }
    }

    /** Sets a theme colour (theme.colors.<key>.rgb, e.g. "#FF0000"). */
    public void changeThemeColor(String key, String rgb) {
        synchronized (server.data) {
            JsonObject colors = theme.getAsJsonObject("colors");
            JsonObject color = new JsonObject();
            color.addProperty("rgb", rgb);
            colors.add(key, color);
        }
    }

    /** Gives a theme image (theme.images.<key>) a new file, downloaded from the server's /files/images/<name>.png. */
    public void changeThemeImage(String key, String name) {
        synchronized (server.data) {
            JsonObject image = new JsonObject();
            image.addProperty("path", "theme/" + name + ".png");
            image.addProperty("uri", server.baseUrl() + "/files/images/" + name + ".png");
            image.addProperty("custom", true);
            theme.getAsJsonObject("images").add(key, image);
        }
    }

    /** Changes a field of an event's record; the directory's fields (name, locality) change there too. */
    public void changeEvent(String eventOid, String key, Object value) {
        synchronized (server.data) {
            JsonElement json = toJson(value);
            eventChanges.computeIfAbsent(eventOid, oid -> new JsonObject()).add(key, json);
            for (JsonElement element : server.data.getAsJsonArray("events")) {
                JsonObject event = element.getAsJsonObject();
                if (event.get("oid").getAsString().equals(eventOid) && event.has(key)) {
                    JsonObject seed = eventSeed.computeIfAbsent(eventOid, oid -> new JsonObject());
                    if (!seed.has(key)) {
                        seed.add(key, event.get(key));
                    }
                    event.add(key, json);
                }
            }
        }
    }

    /**
     * Adds or replaces an item of a user (ident) made elsewhere: type is a user aggregate type ("bookmarks", "notes",
     * "ratings", "checkins", "photos", "schedule_items", "schedule_item_invitees"), row its fields ("oid" needed).
     */
    public void putUserItem(String ident, String type, Map<String, ?> row) {
        synchronized (server.data) {
            if (!AGGREGATE_TYPES.containsKey(type) || "deleted_items".equals(type)) {
                throw new IllegalArgumentException("no user item type " + type);
            }
            JsonObject item = new JsonObject();
            for (Map.Entry<String, ?> entry : row.entrySet()) {
                item.add(entry.getKey(), toJson(entry.getValue()));
            }
            if (!item.has("oid")) {
                throw new IllegalArgumentException("a user item needs its oid");
            }
            String at = tick();
            JsonObject known = items(ident, type).get(item.get("oid").getAsString());
            item.addProperty("created_at", known != null ? known.get("created_at").getAsString() : at);
            item.addProperty("updated_at", at);
            items(ident, type).put(item.get("oid").getAsString(), item);
        }
    }

    /** Deletes an item of a user; the user's devices learn it as a deleted item. */
    public void deleteUserItem(String ident, String type, String oid) {
        synchronized (server.data) {
            JsonObject item = items(ident, type).remove(oid);
            if (item == null) {
                throw new IllegalArgumentException("no " + type + " " + oid + " of " + ident);
            }
            String at = tick();
            JsonObject deleted = new JsonObject();
            deleted.addProperty("oid", "DEL-" + nextDeletion++);
            deleted.addProperty("entity_table_name", type.equals("notes") || type.equals("checkins") || type.equals("photos")
                    ? "compass_items" : type);
            deleted.addProperty("entity_record_oid", oid);
            deleted.addProperty("created_at", at);
            deleted.addProperty("updated_at", at);
            items(ident, "deleted_items").put(deleted.get("oid").getAsString(), deleted);
        }
    }

    private Map<String, JsonObject> items(String ident, String type) {
        return userItems.computeIfAbsent(ident, i -> new HashMap<>()).computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    // ---- The server's clock and database ----------------------------------------------------------------------

    /** Now, as the server stamps changes and answers: never the same moment twice. */
    private String tick() {
        long now = Math.max(System.currentTimeMillis(), lastTick + 1);
        lastTick = now;
        return HUB.format(Instant.ofEpochMilli(now));
    }

    private Connection db() {
        if (db == null) {
            try (InputStream in = SyncRoutes.class.getResourceAsStream("event_db.sql")) {
                String script = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                        .replace("'http://127.0.0.1:8089'", "'" + server.baseUrl() + "'");
                Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
                try (Statement statement = connection.createStatement()) {
                    connection.setAutoCommit(false);
                    for (String sql : EventRoutes.statements(script)) {
                        statement.execute(sql);
                    }
                    connection.commit();
                    connection.setAutoCommit(true);
                }
                db = connection;
            } catch (IOException | SQLException e) {
                throw new IllegalStateException("event_db.sql: " + e.getMessage(), e);
            }
        }
        return db;
    }

    /** The columns of a table of the event database (the check that a name from outside is a table). */
    private Set<String> columns(String table) {
        Set<String> columns = new LinkedHashSet<>();
        try (PreparedStatement statement = db().prepareStatement("SELECT name FROM pragma_table_info(?)")) {
            statement.setString(1, table);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    columns.add(rows.getString(1));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        if (columns.isEmpty()) {
            throw new IllegalArgumentException("no table " + table);
        }
        return columns;
    }

    private int update(String sql, Object... args) {
        try (PreparedStatement statement = db().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i] instanceof Boolean ? ((Boolean) args[i] ? 1 : 0) : args[i]);
            }
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** The rows of a table with the given oids, as JSON objects of their columns (pk left out). */
    private JsonArray rows(String table, Set<String> oids) throws SQLException {
        JsonArray array = new JsonArray();
        if (oids.isEmpty()) {
            return array;
        }
        columns(table);
        String marks = String.join(", ", Collections.nCopies(oids.size(), "?"));
        try (PreparedStatement statement = db().prepareStatement("SELECT * FROM " + table + " WHERE oid IN (" + marks + ")")) {
            int i = 1;
            for (String oid : oids) {
                statement.setString(i++, oid);
            }
            try (ResultSet rows = statement.executeQuery()) {
                ResultSetMetaData meta = rows.getMetaData();
                while (rows.next()) {
                    JsonObject row = new JsonObject();
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        if (!"pk".equals(meta.getColumnName(c))) {
                            row.add(meta.getColumnName(c), toJson(rows.getObject(c)));
                        }
                    }
                    array.add(row);
                }
            }
        }
        return array;
    }

    private static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof JsonElement) {
            return (JsonElement) value;
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return new JsonPrimitive(value.toString());
    }

    /** Each row's last change after since, by table then oid (in the order the tables first changed). */
    private Map<String, Map<String, Change>> changesSince(String since) {
        Map<String, Map<String, Change>> last = new LinkedHashMap<>();
        Map<String, Set<String>> added = new HashMap<>();
        for (Change change : changes) {
            if (since != null && change.at.compareTo(since) <= 0) {
                continue;
            }
            last.computeIfAbsent(change.table, t -> new LinkedHashMap<>()).put(change.oid, change);
            if ("new".equals(change.kind)) {
                added.computeIfAbsent(change.table, t -> new java.util.HashSet<>()).add(change.oid);
            }
        }
        // A row added after since and changed again is still new to whoever asks.
        for (Map.Entry<String, Map<String, Change>> table : last.entrySet()) {
            for (Map.Entry<String, Change> row : table.getValue().entrySet()) {
                Change change = row.getValue();
                if ("updated".equals(change.kind) && added.getOrDefault(table.getKey(), Set.of()).contains(row.getKey())) {
                    row.setValue(new Change(change.table, change.oid, "new", change.at));
                }
            }
        }
        return last;
    }

    // ---- Routes -----------------------------------------------------------------------------------------------

    private StandInServer.Response rowCounts(StandInServer.Request request) {
        String since = request.query.get("since");
        JsonObject answer = new JsonObject();
        JsonArray counts = new JsonArray();
        if (since == null || since.isEmpty() || (bigSyncFrom != null && since.compareTo(bigSyncFrom) < 0)) {
            answer.addProperty("database_download_url", server.baseUrl() + "/v3_sync_database/database.zip");
        } else {
            answer.add("database_download_url", JsonNull.INSTANCE);
            for (Map.Entry<String, Map<String, Change>> table : changesSince(since).entrySet()) {
                int added = 0;
                int updated = 0;
                int deleted = 0;
                for (Change change : table.getValue().values()) {
                    switch (change.kind) {
                        case "new": added++; break;
                        case "updated": updated++; break;
                        default: deleted++; break;
                    }
                }
                JsonObject count = new JsonObject();
                count.addProperty("table_name", table.getKey());
                count.addProperty("new_count", added);
                count.addProperty("updated_count", updated);
                count.addProperty("deleted_count", deleted);
                String query = "?since=" + java.net.URLEncoder.encode(since, StandardCharsets.UTF_8);
                count.addProperty("changes_url", server.baseUrl() + "/v3_sync_changes/" + table.getKey() + query);
                count.addProperty("deletions_url", server.baseUrl() + "/v3_sync_deletions/" + table.getKey() + query);
                counts.add(count);
            }
        }
        answer.add("row_counts", counts);
        answer.addProperty("response_date", tick());
        return StandInServer.Response.json(200, answer);
    }

    private StandInServer.Response tableChanges(StandInServer.Request request) throws IOException {
        if (request.path.size() != 1) {
            return StandInServer.error(404, "no such table");
        }
        String table = request.path.get(0);
        Set<String> oids = new LinkedHashSet<>();
        for (Change change : changesSince(request.query.get("since")).getOrDefault(table, Map.of()).values()) {
            if (!"deleted".equals(change.kind)) {
                oids.add(change.oid);
            }
        }
        JsonObject answer = new JsonObject();
        try {
            answer.add("array", rows(table, oids));
        } catch (SQLException | IllegalArgumentException e) {
            return StandInServer.error(404, e.getMessage());
        }
        return StandInServer.Response.json(200, answer);
    }

    private StandInServer.Response tableDeletions(StandInServer.Request request) {
        if (request.path.size() != 1) {
            return StandInServer.error(404, "no such table");
        }
        String table = request.path.get(0);
        JsonArray array = new JsonArray();
        for (Change change : changesSince(request.query.get("since")).getOrDefault(table, Map.of()).values()) {
            if ("deleted".equals(change.kind)) {
                JsonObject item = new JsonObject();
                item.addProperty("oid", "DEL-" + table + "-" + change.oid);
                item.addProperty("entity_table_name", table);
                item.addProperty("entity_record_oid", change.oid);
                item.addProperty("created_at", change.at);
                item.addProperty("updated_at", change.at);
                JsonObject wrapped = new JsonObject();
                wrapped.add("deleted_item", item);
                array.add(wrapped);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("array", array);
        return StandInServer.Response.json(200, answer);
    }

    /** The whole database as it is now, stamped as synced up to this moment. */
    private StandInServer.Response database(StandInServer.Request request) throws IOException {
        File file = File.createTempFile("sync-db", ".sqlite3");
        file.delete();
        try {
            String at = tick();
            try (Statement statement = db().createStatement()) {
                statement.execute("VACUUM INTO '" + file.getPath().replace("'", "''") + "'");
            }
            try (Connection copy = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
                 PreparedStatement statement = copy.prepareStatement(
                         "UPDATE event_settings SET attribute_value = ?, updated_at = ? WHERE attribute_name IN ('lastDownSyncUTC', 'eventSettingLastBigSyncDateUTC')")) {
                statement.setString(1, at);
                statement.setString(2, at);
                statement.executeUpdate();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("event.sqlite3"));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
            return new StandInServer.Response(200, "application/zip", bytes.toByteArray());
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            file.delete();
        }
    }

    private JsonObject themeAnswer() {
        JsonObject answer = new JsonObject();
        answer.add("theme", theme.deepCopy());
        return answer;
    }

    /** The event's details as the event download gets them, with the changes of its record laid over them. */
    private StandInServer.Response eventRecord(StandInServer.Request request) throws IOException {
        if (request.path.size() != 1) {
            return StandInServer.error(404, "no such event");
        }
        String oid = request.path.get(0);
        StandInServer.Route details = server.routeFor("event_details_v2");
        if (details == null) {
            return StandInServer.error(404, "no event details");
        }
        StandInServer.Response answer = details.handle(new StandInServer.Request("GET", List.of(oid), Map.of(),
                request.headers, ""));
        if (answer.status != 200) {
            return answer;
        }
        JsonObject json = JsonParser.parseString(new String(answer.body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject event = json.getAsJsonObject("event");
        JsonObject changed = eventChanges.get(oid);
        if (changed != null) {
            for (Map.Entry<String, JsonElement> entry : changed.entrySet()) {
                event.add(entry.getKey(), entry.getValue());
            }
        }
        boolean hidden = false;
        for (JsonElement element : server.data.getAsJsonArray("events")) {
            hidden |= "hidden".equals(element.getAsJsonObject().get("type").getAsString());
        }
        json.addProperty("has_hidden_events", String.valueOf(hidden));
        return StandInServer.Response.json(200, json);
    }

    private StandInServer.Response userAggregate(StandInServer.Request request) throws IOException {
        String ident = signedInIdent(request);
        if (ident == null) {
            return StandInServer.error(401, "not signed in");
        }
        String since = request.query.get("since");
        JsonObject aggregate = new JsonObject();
        for (Map.Entry<String, String> type : AGGREGATE_TYPES.entrySet()) {
            JsonArray array = new JsonArray();
            for (JsonObject item : items(ident, type.getKey()).values()) {
                if (since == null || item.get("updated_at").getAsString().compareTo(since) > 0) {
                    JsonObject wrapped = new JsonObject();
                    wrapped.add(type.getValue(), item.deepCopy());
                    array.add(wrapped);
                }
            }
            aggregate.add(type.getKey(), array);
        }
        JsonObject answer = new JsonObject();
        answer.add("aggregate", aggregate);
        return StandInServer.Response.json(200, answer);
    }

    /** GET /stand_in_sync/<action>?...: the data changes above, over HTTP (see the top of this file). */
    private StandInServer.Response admin(StandInServer.Request request) throws IOException {
        if (request.path.size() != 1) {
            return StandInServer.error(404, "no such action");
        }
        Map<String, String> query = new LinkedHashMap<>(request.query);
        try {
            switch (request.path.get(0)) {
                case "change_row":
                    changeRow(query.get("table"), query.get("oid"), query.get("column"), query.get("value"));
                    break;
                case "add_row": {
                    String table = query.remove("table");
                    addRow(table, query);
                    break;
                }
                case "delete_row":
                    deleteRow(query.get("table"), query.get("oid"));
                    break;
                case "require_big_sync":
                    requireBigSync();
                    break;
                case "reset":
                    reset();
                    break;
                case "theme_color":
                    changeThemeColor(query.get("key"), query.get("rgb"));
                    break;
                case "theme_image":
                    changeThemeImage(query.get("key"), query.get("name"));
                    break;
                case "event":
                    changeEvent(query.get("oid"), query.get("key"), query.get("value"));
                    break;
                case "user_item": {
                    String ident = query.remove("ident");
                    String type = query.remove("type");
                    putUserItem(ident, type, query);
                    break;
                }
                case "delete_user_item":
                    deleteUserItem(query.get("ident"), query.get("type"), query.get("oid"));
                    break;
                default:
                    return StandInServer.error(404, "no such action");
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            return StandInServer.error(400, String.valueOf(e.getMessage()));
        }
        return StandInServer.Response.json(200, new JsonObject());
    }

    // ---- Other routes ---------------------------------------------------------------------------------------

    /** The ident of the request's signed-in user, as the sign-in routes' profile answers for its Access-Token. */
    private String signedInIdent(StandInServer.Request request) throws IOException {
        JsonObject user = server.signedInUser(request);
        return user != null && user.has("ident") ? user.get("ident").getAsString() : null;
    }
}
