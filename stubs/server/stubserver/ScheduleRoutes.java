/*
 * Stand-in server routes: My Schedule items, appointment invitees, session registration (limited-capacity sessions)
 * and the external appointment form. Every call needs a signed-in user (header Access-Token, the user as the sign-in
 * routes' profile answers for it; 401 otherwise). What arrives is kept as the user's items of the user aggregate
 * (SyncRoutes), so the app's later user syncs read it back.
 * A schedule item travels as the hub writes it: {"schedule_item":{oid, name, location, note, start_datetime,
 * end_datetime, entity_table_name, activity_oid (the session), appointment_type, status, ...}}.
 *   POST   /v3_my_schedule_add_item_url                      {"schedule_item":{oid, name, ...}} -> 201 {"schedule_item"};
 *          an item without a session (an appointment) gets its creator as organizer (an accepted invitee)
 *   PUT    /v3_my_schedule_update_item_url/<oid>             {"schedule_item":{...}}            -> 200 {"schedule_item"}
 *   DELETE /v3_my_schedule_delete_item_url/<oid>             -> 200 {} (the user's devices learn it as a deleted item)
 *   POST   /v3_my_schedule_add_invitee_url/<item>/schedule_item_invitees       {"schedule_item_invitee":{oid, ident,
 *          state, ...}} -> 201; the invited attendee gets the item and the invitee row too (an invitation)
 *   PUT    /v3_my_schedule_add_invitee_url/<item>/schedule_item_invitees/<oid> {"schedule_item_invitee":{state...}}
 *          -> 200; the change reaches the item's organizer and every invitee
 *   POST   /v3_session_registration_url {"activity_oid"}   reserve a seat of a limited-capacity session: the first call
 *          starts the reservation, 202 {"status":"pending","activity_oid","status_data":{"status_poll_schedule":[ms..]}};
 *          asking again while it is pending -> 424 {"status_poll_schedule":[ms..]}; once decided (after pending_polls
 *          polls) 200 {"status":"succeeded","activity_oid","scheduled_activity_oid","scheduled_activity":{item}} or
 *          200 {"status":"failed","activity_oid","errors":[{"code":"session_full"}]}. Refused at once with 422
 *          {"errors":[{"code":...}]}: unknown session (unknown_failure), closed (session_closed), already
 *          registered (already_registered). A session with no seat limit is scheduled at once (200 succeeded).
 *   DELETE /v3_session_registration_url?activity_oid=    give the seat back -> 200 {"status":"succeeded","activity_oid"}
 *          (a session on the schedule without a reservation just leaves it) | 422 {"errors":[{"code":"unknown_failure"}]}
 *          when not on the schedule
 *   GET    /v3_external_appointment[/<item oid>]/<directive>?successUrl&failureUrl&cancelUrl -> {"url", "body"}: the
 *          external form (directive external_form, external_view_form) to post the body to
 *   POST   /v3_external_appointment/form                     the form page (HTML) whose links lead to the three URLs
 * Seats and the poll schedule come from schedule.json beside this file; tests change them through
 * ScheduleRoutes.of(server): setSeatsLeft, setPendingPolls, setPollSchedule; registration and received tell what
 * a user's calls did.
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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class ScheduleRoutes {
    private static final Map<StandInServer, ScheduleRoutes> INSTALLED = Collections.synchronizedMap(new WeakHashMap<>());

    /** A user's reservation of a session seat. */
    private static final class Registration {
        String state = "pending";
        int pollsLeft;
        String scheduleItemOid;
    }

    private final StandInServer server;
    private final JsonObject config;
    /** Seats left per limited-capacity session. */
    private final Map<String, Integer> seatsLeft = new HashMap<>();
    /** Reservations: user ident -> session oid -> reservation. */
    private final Map<String, Map<String, Registration>> registrations = new HashMap<>();
    /** What each user's calls did, in order ("ACT-LUNCH added", "Coffee updated", "invitee tom-becker PENDING", ...). */
    private final Map<String, List<String>> history = new HashMap<>();
    /** What this server was sent, as put into the user aggregate: ident -> type -> oid -> row. */
    private final Map<String, Map<String, Map<String, JsonObject>>> userItems = new HashMap<>();
    private int pendingPolls;
    /** The status poll schedule handed out (milliseconds, one entry per poll). */
    private JsonArray pollSchedule;
    private int nextOid = 1;
    /** The event's sessions, read from event_db.sql (made when first needed). */
    private Connection db;

    private ScheduleRoutes(StandInServer server) throws IOException {
        this.server = server;
        try (InputStream in = ScheduleRoutes.class.getResourceAsStream("schedule.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> seats : config.getAsJsonObject("seats").entrySet()) {
            seatsLeft.put(seats.getKey(), seats.getValue().getAsInt());
        }
        pendingPolls = config.get("pending_polls").getAsInt();
        pollSchedule = config.getAsJsonArray("status_poll_schedule_ms");
    }

    static void install(StandInServer server) throws IOException {
        ScheduleRoutes routes = new ScheduleRoutes(server);
        INSTALLED.put(server, routes);
        server.route("v3_my_schedule_add_item_url", request -> routes.signedIn(request, routes::addItem));
        server.route("v3_my_schedule_update_item_url", request -> routes.signedIn(request, routes::updateItem));
        server.route("v3_my_schedule_delete_item_url", request -> routes.signedIn(request, routes::deleteItem));
        server.route("v3_my_schedule_add_invitee_url", request -> routes.signedIn(request, routes::invitee));
        server.route("v3_session_registration_url", request -> routes.signedIn(request, routes::registration));
        server.route("v3_external_appointment", routes::externalAppointment);
    }

    /** The schedule routes of a running server: the tests' way to change seats and the reservation's pace. */
    public static ScheduleRoutes of(StandInServer server) {
        return INSTALLED.get(server);
    }

    /** Sets how many seats of a limited-capacity session are left. */
    public void setSeatsLeft(String sessionOid, int seats) {
        synchronized (server.data) {
            seatsLeft.put(sessionOid, seats);
        }
    }

    /** Sets how many status polls a new reservation stays pending for (0: decided at the first poll). */
    public void setPendingPolls(int polls) {
        synchronized (server.data) {
            pendingPolls = polls;
        }
    }

    /** Sets the status poll schedule a pending reservation hands out (milliseconds; none: schedule.json's). */
    public void setPollSchedule(long... delaysMs) {
        synchronized (server.data) {
            JsonArray schedule = new JsonArray();
            for (long delay : delaysMs) {
                schedule.add(delay);
            }
            pollSchedule = delaysMs.length == 0 ? config.getAsJsonArray("status_poll_schedule_ms") : schedule;
        }
    }

    /** The state of a user's reservation of a session (pending, registered, failed), or null. */
    public String registration(String ident, String sessionOid) {
        synchronized (server.data) {
            Registration registration = registrations.getOrDefault(ident, Map.of()).get(sessionOid);
            return registration == null ? null : registration.state;
        }
    }

    /**
     * What a user's calls did so far, in order: "<session oid or item name> added|updated|deleted", "invitee <ident>
     * <state>", "<session oid> registered|unregistered".
     */
    public List<String> received(String ident) {
        synchronized (server.data) {
            return new java.util.ArrayList<>(history.getOrDefault(ident, List.of()));
        }
    }

    private void record(String ident, String what) {
        history.computeIfAbsent(ident, i -> new java.util.ArrayList<>()).add(what);
    }

    /** How an item is named in the history: its session, else its name, else its oid. */
    private static String label(JsonObject item) {
        return has(item, "activity_oid") ? string(item, "activity_oid") : has(item, "name") ? string(item, "name") : string(item, "oid");
    }

    private interface UserRoute {
        StandInServer.Response handle(String ident, StandInServer.Request request) throws IOException;
    }

    private StandInServer.Response signedIn(StandInServer.Request request, UserRoute route) throws IOException {
        String ident = signedInIdent(request);
        return ident == null ? StandInServer.error(401, "not signed in") : route.handle(ident, request);
    }

    // ---- My Schedule items -------------------------------------------------------------------------------------

    private StandInServer.Response addItem(String ident, StandInServer.Request request) {
        if (!"POST".equals(request.method) || !request.path.isEmpty()) {
            return StandInServer.error(405, "POST /v3_my_schedule_add_item_url");
        }
        JsonObject item = wrapped(request, "schedule_item");
        if (item == null) {
            return StandInServer.error(400, "schedule_item needed");
        }
        if (!has(item, "oid")) {
            item.addProperty("oid", "SI-S" + nextOid++);
        }
        item.addProperty("status", "added");
        putUserItem(ident, "schedule_items", item);
        record(ident, label(item) + " added");
        if (!has(item, "activity_oid")) {
            // An appointment (or blocked-off time): its creator is its organizer.
            JsonObject organizer = new JsonObject();
            organizer.addProperty("oid", "INV-S" + nextOid++);
            organizer.addProperty("schedule_item_oid", string(item, "oid"));
            organizer.addProperty("ident", ident);
            organizer.addProperty("state", "ACCEPTED");
            organizer.addProperty("is_organizer", "1");
            putUserItem(ident, "schedule_item_invitees", organizer);
        }
        return answer(201, "schedule_item", item);
    }

    private StandInServer.Response updateItem(String ident, StandInServer.Request request) {
        if (!"PUT".equals(request.method) || request.path.size() != 1) {
            return StandInServer.error(405, "PUT /v3_my_schedule_update_item_url/<oid>");
        }
        JsonObject item = wrapped(request, "schedule_item");
        if (item == null) {
            return StandInServer.error(400, "schedule_item needed");
        }
        item.addProperty("oid", request.path.get(0));
        item.addProperty("status", "updated");
        putUserItem(ident, "schedule_items", item);
        record(ident, label(item) + " updated");
        // The invitees see the change of the appointment they were invited to.
        for (String invitee : invitees(ident, request.path.get(0)).keySet()) {
            if (!invitee.equals(ident)) {
                putUserItem(invitee, "schedule_items", item);
            }
        }
        return answer(200, "schedule_item", item);
    }

    private StandInServer.Response deleteItem(String ident, StandInServer.Request request) {
        if (!"DELETE".equals(request.method) || request.path.size() != 1) {
            return StandInServer.error(405, "DELETE /v3_my_schedule_delete_item_url/<oid>");
        }
        String oid = request.path.get(0);
        Map<String, JsonObject> guests = invitees(ident, oid);
        JsonObject known = userItem(ident, "schedule_items", oid);
        JsonObject sent = request.json();
        record(ident, (known != null ? label(known) : has(sent, "oid") ? string(sent, "oid") : oid) + " deleted");
        deleteUserItem(ident, "schedule_items", oid);
        // A cancelled appointment leaves its invitees' schedules too.
        for (String invitee : guests.keySet()) {
            if (!invitee.equals(ident) && userItem(invitee, "schedule_items", oid) != null) {
                deleteUserItem(invitee, "schedule_items", oid);
            }
        }
        return StandInServer.Response.json(200, new JsonObject());
    }

    /** The invitee rows of an item (as any of its users sent them), by the invitee's ident; the user's own first. */
    private Map<String, JsonObject> invitees(String ident, String itemOid) {
        Map<String, JsonObject> byIdent = new LinkedHashMap<>();
        List<String> users = new java.util.ArrayList<>(userItems.keySet());
        users.remove(ident);
        users.add(0, ident);
        for (String user : users) {
            for (JsonObject invitee : userItems(user, "schedule_item_invitees")) {
                if (itemOid.equals(string(invitee, "schedule_item_oid")) && has(invitee, "ident")) {
                    byIdent.putIfAbsent(string(invitee, "ident"), invitee);
                }
            }
        }
        return byIdent;
    }

    private StandInServer.Response invitee(String ident, StandInServer.Request request) {
        if (request.path.size() < 2 || !"schedule_item_invitees".equals(request.path.get(1)) || request.path.size() > 3) {
            return StandInServer.error(404, "<item>/schedule_item_invitees[/<oid>]");
        }
        String itemOid = request.path.get(0);
        JsonObject invitee = wrapped(request, "schedule_item_invitee");
        if (invitee == null) {
            return StandInServer.error(400, "schedule_item_invitee needed");
        }
        invitee.addProperty("schedule_item_oid", itemOid);
        if (request.path.size() == 2) {
            if (!"POST".equals(request.method)) {
                return StandInServer.error(405, "POST <item>/schedule_item_invitees");
            }
            if (!has(invitee, "oid")) {
                invitee.addProperty("oid", "INV-S" + nextOid++);
            }
            if (!has(invitee, "ident")) {
                return StandInServer.error(422, "ident needed");
            }
            if (!has(invitee, "state")) {
                invitee.addProperty("state", "PENDING");
            }
            putUserItem(ident, "schedule_item_invitees", invitee);
            record(ident, "invitee " + string(invitee, "ident") + " " + string(invitee, "state"));
            // The invited attendee: the appointment, and the invitees known so far, reach their devices.
            String guest = string(invitee, "ident");
            if (!guest.equals(ident)) {
                JsonObject item = userItem(ident, "schedule_items", itemOid);
                if (item != null) {
                    putUserItem(guest, "schedule_items", item);
                }
                for (JsonObject row : invitees(ident, itemOid).values()) {
                    putUserItem(guest, "schedule_item_invitees", row);
                }
            }
            return answer(201, "schedule_item_invitee", invitee);
        }
        if (!"PUT".equals(request.method)) {
            return StandInServer.error(405, "PUT <item>/schedule_item_invitees/<oid>");
        }
        invitee.addProperty("oid", request.path.get(2));
        JsonObject known = null;
        for (JsonObject row : userItems(ident, "schedule_item_invitees")) {
            if (request.path.get(2).equals(string(row, "oid"))) {
                known = row;
            }
        }
        JsonObject merged = known != null ? known.deepCopy() : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : invitee.entrySet()) {
            if (!entry.getValue().isJsonNull()) {
                merged.add(entry.getKey(), entry.getValue());
            }
        }
        putUserItem(ident, "schedule_item_invitees", merged);
        record(ident, "invitee " + string(merged, "ident") + " " + string(merged, "state"));
        // Everyone on the appointment sees the answer (the organizer among them).
        for (String other : invitees(ident, itemOid).keySet()) {
            if (!other.equals(ident)) {
                putUserItem(other, "schedule_item_invitees", merged);
            }
        }
        return answer(200, "schedule_item_invitee", merged);
    }

    // ---- Session registration ----------------------------------------------------------------------------------

    private StandInServer.Response registration(String ident, StandInServer.Request request) {
        // A DELETE carries its parameters in the query.
        String sessionOid = request.query.containsKey("activity_oid") ? request.query.get("activity_oid") : string(request.json(), "activity_oid");
        Map<String, Registration> mine = registrations.computeIfAbsent(ident, i -> new HashMap<>());
        Registration registration = sessionOid == null ? null : mine.get(sessionOid);
        if ("DELETE".equals(request.method)) {
            if (registration == null || !"registered".equals(registration.state)) {
                // A session on the schedule without a reservation (one with no seat limit) just leaves it.
                String item = sessionOid == null ? null : scheduleItemOf(ident, sessionOid);
                if (item == null) {
                    return refusal("unknown_failure");
                }
                record(ident, sessionOid + " unregistered");
                deleteUserItem(ident, "schedule_items", item);
                JsonObject answer = new JsonObject();
                answer.addProperty("status", "succeeded");
                answer.addProperty("activity_oid", sessionOid);
                return StandInServer.Response.json(200, answer);
            }
            mine.remove(sessionOid);
            seatsLeft.merge(sessionOid, 1, Integer::sum);
            record(ident, sessionOid + " unregistered");
            if (registration.scheduleItemOid != null && userItem(ident, "schedule_items", registration.scheduleItemOid) != null) {
                deleteUserItem(ident, "schedule_items", registration.scheduleItemOid);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "succeeded");
            answer.addProperty("activity_oid", sessionOid);
            return StandInServer.Response.json(200, answer);
        }
        if (!"POST".equals(request.method)) {
            return StandInServer.error(405, "POST or DELETE");
        }
        Map<String, String> session = sessionOid == null ? null : session(sessionOid);
        if (session == null) {
            return refusal("unknown_failure");
        }
        if (!"limited".equals(session.get("capacity_type"))) {
            // No seat limit: the session is on the user's schedule at once.
            JsonObject answer = new JsonObject();
            answer.addProperty("activity_oid", sessionOid);
            return scheduled(ident, session, sessionOid, "SI-R" + nextOid++, answer);
        }
        if (registration == null) {
            if ("closed".equals(session.get("session_state"))) {
                return refusal("session_closed");
            }
            registration = new Registration();
            registration.pollsLeft = pendingPolls;
            mine.put(sessionOid, registration);
            JsonObject statusData = new JsonObject();
            statusData.add("status_poll_schedule", pollSchedule.deepCopy());
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "pending");
            answer.addProperty("activity_oid", sessionOid);
            answer.add("status_data", statusData);
            return StandInServer.Response.json(202, answer);
        }
        if ("registered".equals(registration.state)) {
            return refusal("already_registered");
        }
        if (registration.pollsLeft > 0) {
            // The registration system has not decided yet: ask again later.
            registration.pollsLeft--;
            JsonObject pending = new JsonObject();
            pending.add("status_poll_schedule", pollSchedule.deepCopy());
            return StandInServer.Response.json(424, pending);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("activity_oid", sessionOid);
        int seats = seatsLeft.getOrDefault(sessionOid, 0);
        if (seats <= 0) {
            mine.remove(sessionOid);
            answer.addProperty("status", "failed");
            answer.add("errors", errors("session_full"));
            return StandInServer.Response.json(200, answer);
        }
        seatsLeft.put(sessionOid, seats - 1);
        registration.state = "registered";
        registration.scheduleItemOid = "SI-R" + nextOid++;
        return scheduled(ident, session, sessionOid, registration.scheduleItemOid, answer);
    }

    /** Puts the session on the user's schedule as item itemOid and answers the registration's success. */
    private StandInServer.Response scheduled(String ident, Map<String, String> session, String sessionOid, String itemOid, JsonObject answer) {
        JsonObject scheduled = new JsonObject();
        scheduled.addProperty("oid", itemOid);
        scheduled.addProperty("name", session.get("name"));
        scheduled.addProperty("location", session.get("location_name"));
        scheduled.addProperty("start_datetime", session.get("start_datetime"));
        scheduled.addProperty("end_datetime", session.get("end_datetime"));
        scheduled.addProperty("entity_table_name", "activities");
        scheduled.addProperty("activity_oid", sessionOid);
        scheduled.addProperty("registration_status", "registered");
        scheduled.addProperty("status", "added");
        scheduled.addProperty("available_actions", "[\"delete\"]");
        putUserItem(ident, "schedule_items", scheduled);
        record(ident, sessionOid + " registered");
        answer.addProperty("status", "succeeded");
        answer.addProperty("scheduled_activity_oid", itemOid);
        answer.add("scheduled_activity", scheduled);
        return StandInServer.Response.json(200, answer);
    }

    /** The oid of the user's schedule item of a session: one this server keeps, else one of the event's own seed. */
    private String scheduleItemOf(String ident, String sessionOid) {
        for (JsonObject item : userItems(ident, "schedule_items")) {
            if (sessionOid.equals(string(item, "activity_oid"))) {
                return item.get("oid").getAsString();
            }
        }
        try (PreparedStatement statement = db().prepareStatement("SELECT oid FROM schedule_items WHERE entity_record_oid = ?")) {
            statement.setString(1, sessionOid);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? rows.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonArray errors(String code) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        JsonArray errors = new JsonArray();
        errors.add(error);
        return errors;
    }

    private static StandInServer.Response refusal(String code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "failed");
        answer.add("errors", errors(code));
        return StandInServer.Response.json(422, answer);
    }

    /** A session of the event (activities row), by column; null when there is none. */
    private Map<String, String> session(String oid) {
        try (PreparedStatement statement = db().prepareStatement("SELECT * FROM activities WHERE oid = ?")) {
            statement.setString(1, oid);
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) {
                    return null;
                }
                Map<String, String> row = new HashMap<>();
                ResultSetMetaData meta = rows.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnName(i), rows.getString(i));
                }
                return row;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private Connection db() {
        if (db == null) {
            try (InputStream in = ScheduleRoutes.class.getResourceAsStream("event_db.sql")) {
                String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
                try (Statement statement = connection.createStatement()) {
                    for (String sql : EventRoutes.statements(script)) {
                        statement.execute(sql);
                    }
                }
                db = connection;
            } catch (IOException | SQLException e) {
                throw new IllegalStateException("event_db.sql: " + e.getMessage(), e);
            }
        }
        return db;
    }

    // ---- External appointment form -----------------------------------------------------------------------------

    private StandInServer.Response externalAppointment(StandInServer.Request request) throws IOException {
        if (request.path.size() == 1 && "form".equals(request.path.get(0))) {
            Map<String, String> form = StandInServer.query(request.body);
            StringBuilder html = new StringBuilder("<html><body><h1>Appointment</h1><form>");
            for (Map.Entry<String, String> field : form.entrySet()) {
                html.append("<p>").append(escape(field.getKey())).append(": ").append(escape(field.getValue())).append("</p>");
            }
            String action = form.containsKey("oid") ? "update" : "create";
            html.append("<a href=\"").append(escape(form.getOrDefault("successUrl", "") + "?action=" + action)).append("\">Save</a> ")
                    .append("<a href=\"").append(escape(form.getOrDefault("cancelUrl", ""))).append("\">Cancel</a>")
                    .append("</form></body></html>");
            return new StandInServer.Response(200, "text/html", html.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!"GET".equals(request.method) || request.path.isEmpty() || request.path.size() > 2) {
            return StandInServer.error(404, "/v3_external_appointment[/<oid>]/<directive>");
        }
        String ident = signedInIdent(request);
        if (ident == null) {
            return StandInServer.error(401, "not signed in");
        }
        String directive = request.path.get(request.path.size() - 1);
        if (!"external_form".equals(directive) && !"external_view_form".equals(directive)) {
            return StandInServer.error(404, "no directive " + directive);
        }
        JsonObject body = new JsonObject();
        body.addProperty("directive", directive);
        body.addProperty("ident", ident);
        if (request.path.size() == 2) {
            body.addProperty("oid", request.path.get(0));
        }
        for (String key : new String[] {"successUrl", "failureUrl", "cancelUrl"}) {
            body.addProperty(key, request.query.get(key));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("url", server.baseUrl() + "/v3_external_appointment/form");
        answer.add("body", body);
        return StandInServer.Response.json(200, answer);
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- Helpers -----------------------------------------------------------------------------------------------

    /** Keeps a user's item and hands it to the user aggregate (SyncRoutes), which the app's user sync reads. */
    private void putUserItem(String ident, String type, JsonObject row) {
        JsonObject copy = row.deepCopy();
        copy.remove("created_at");
        copy.remove("updated_at");
        items(ident, type).put(copy.get("oid").getAsString(), copy);
        SyncRoutes.of(server).putUserItem(ident, type, fields(copy));
    }

    /** Deletes a user's item; the user's devices learn it as a deleted item. */
    private void deleteUserItem(String ident, String type, String oid) {
        if (items(ident, type).remove(oid) == null) {
            // An item of the event's own seed (or from before this server started): known to the aggregate first.
            SyncRoutes.of(server).putUserItem(ident, type, Map.of("oid", oid));
        }
        SyncRoutes.of(server).deleteUserItem(ident, type, oid);
    }

    private JsonObject userItem(String ident, String type, String oid) {
        return items(ident, type).get(oid);
    }

    private java.util.Collection<JsonObject> userItems(String ident, String type) {
        return items(ident, type).values();
    }

    private Map<String, JsonObject> items(String ident, String type) {
        return userItems.computeIfAbsent(ident, i -> new HashMap<>()).computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    /** The object under key in the request body (the app wraps each row so), without the access token. */
    private static JsonObject wrapped(StandInServer.Request request, String key) {
        JsonObject body = request.json();
        JsonObject row = body.has(key) && body.get(key).isJsonObject() ? body.getAsJsonObject(key).deepCopy() : null;
        if (row != null) {
            for (String local : new String[] {"pk", "id", "created_at", "updated_at", "last_sync"}) {
                row.remove(local);
            }
        }
        return row;
    }

    private static Map<String, Object> fields(JsonObject row) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : row.entrySet()) {
            JsonElement value = entry.getValue();
            if (!"created_at".equals(entry.getKey()) && !"updated_at".equals(entry.getKey())) {
                fields.put(entry.getKey(), value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        return fields;
    }

    private static boolean has(JsonObject row, String key) {
        return row.has(key) && !row.get(key).isJsonNull() && !row.get(key).getAsString().isEmpty();
    }

    private static String string(JsonObject row, String key) {
        return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : null;
    }

    private static StandInServer.Response answer(int status, String key, JsonObject row) {
        JsonObject answer = new JsonObject();
        answer.add(key, row);
        return StandInServer.Response.json(status, answer);
    }

    /** The ident of the request's signed-in user, as the sign-in routes' profile answers for its Access-Token. */
    private String signedInIdent(StandInServer.Request request) throws IOException {
        JsonObject user = server.signedInUser(request);
        return user != null && user.has("ident") ? user.get("ident").getAsString() : null;
    }
}
