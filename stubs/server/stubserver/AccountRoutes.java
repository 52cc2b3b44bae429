/*
 * Stand-in server routes: the sign-in service stand-in and the user profile. It accepts the users of accounts.json
 * (beside this file), hands out tokens in the form the app keeps (AccessTokenInfo) and answers the tokens the app sends
 * back; sessions live in memory.
 *   POST   /auth_login        {"email","password"[,"event_oid","short_code"]} -> 200 token JSON | 401 wrong email/password
 *   POST   /auth_refresh      header Refresh-Token -> 201 {"accessToken","accessTokenExpiry"} | 401 unknown/expired
 *   DELETE /auth_logout       header Access-Token -> 200, the session (and its refresh token) is forgotten | 401
 *   GET    /v3_user_profile   header Access-Token -> 200 {"user":{"extra":{oid, ident, first_name, ...}}} | 401
 *   GET    /profile_edit      the profile page (token from the "<name>_tokens" / "user_tokens" cookie): a name form
 *   POST   /profile_edit      saves the form, then sends the page on to its successUrl (nx://done/succeeded)
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class AccountRoutes {
    private final StandInServer server;
    private final JsonObject accounts;
    /** Live sessions by access token and by refresh token. */
    private final Map<String, Session> byAccessToken = new HashMap<>();
    private final Map<String, Session> byRefreshToken = new HashMap<>();

    private static final class Session {
        JsonObject user;
        String accessToken;
        long accessTokenExpiry;
        String refreshToken;
        long refreshTokenExpiry;
        String limitedTo;
    }

    private AccountRoutes(StandInServer server) throws IOException {
        this.server = server;
        try (InputStream in = AccountRoutes.class.getResourceAsStream("accounts.json")) {
            accounts = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    static void install(StandInServer server) throws IOException {
        AccountRoutes routes = new AccountRoutes(server);
        server.route("auth_login", routes::login);
        server.route("auth_refresh", routes::refresh);
        server.route("auth_logout", routes::logout);
        server.route("v3_user_profile", routes::profile);
        server.route("profile_edit", routes::profileEdit);
    }

    private JsonObject findUser(String email) {
        for (JsonElement element : accounts.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("email").getAsString().equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    private long lifetimeMs(JsonObject user, String key) {
        JsonObject from = user != null && user.has(key) ? user : accounts;
        return from.get(key).getAsLong() * 1000L;
    }

    private static String header(StandInServer.Request request, String name) {
        List<String> values = request.headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** The live session of the request's Access-Token header (or of the given token). */
    private Session session(String accessToken) {
        Session session = accessToken == null ? null : byAccessToken.get(accessToken);
        return session != null && session.accessTokenExpiry > System.currentTimeMillis() ? session : null;
    }

    private StandInServer.Response tokenJson(Session session) {
        JsonObject token = new JsonObject();
        token.addProperty("access_token", session.accessToken);
        token.addProperty("accessTokenExpiry", session.accessTokenExpiry);
        token.addProperty("refresh_token", session.refreshToken);
        token.addProperty("refreshTokenExpiry", session.refreshTokenExpiry);
        token.addProperty("refreshURL", server.baseUrl() + "/auth_refresh");
        token.addProperty("user_ident", session.user.get("ident").getAsString());
        token.addProperty("limited_to", session.limitedTo == null ? "" : session.limitedTo);
        return StandInServer.Response.json(200, token);
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** POST: a wrong email or password is refused (401); else a new session. */
    private StandInServer.Response login(StandInServer.Request request) {
        if (!"POST".equals(request.method)) {
            return StandInServer.error(405, "POST only");
        }
        JsonObject body = request.json();
        String email = body.has("email") ? body.get("email").getAsString() : "";
        String password = body.has("password") ? body.get("password").getAsString() : "";
        JsonObject user = email.isEmpty() ? null : findUser(email);
        if (user == null || !user.get("password").getAsString().equals(password)) {
            return StandInServer.error(401, "invalid_credentials");
        }
        String eventOid = body.has("event_oid") && !body.get("event_oid").isJsonNull() ? body.get("event_oid").getAsString() : null;
        Session session = new Session();
        session.user = user;
        long now = System.currentTimeMillis();
        session.accessToken = newToken();
        session.accessTokenExpiry = now + lifetimeMs(user, "access_token_seconds");
        session.refreshToken = newToken();
        session.refreshTokenExpiry = now + lifetimeMs(user, "refresh_token_seconds");
        boolean planner = user.has("planner") && user.get("planner").getAsBoolean();
        if (!planner && eventOid != null && user.has("events") && user.getAsJsonArray("events").contains(new com.google.gson.JsonPrimitive(eventOid))) {
            session.limitedTo = eventOid;
        }
        byAccessToken.put(session.accessToken, session);
        byRefreshToken.put(session.refreshToken, session);
        return tokenJson(session);
    }

    /** POST with Refresh-Token: a new access token for a live refresh token (201), else 401. */
    private StandInServer.Response refresh(StandInServer.Request request) {
        if (!"POST".equals(request.method)) {
            return StandInServer.error(405, "POST only");
        }
        String refreshToken = header(request, "Refresh-Token");
        Session session = refreshToken == null ? null : byRefreshToken.get(refreshToken);
        if (session == null || session.refreshTokenExpiry <= System.currentTimeMillis()) {
            return StandInServer.error(401, "invalid_refresh_token");
        }
        byAccessToken.remove(session.accessToken);
        session.accessToken = newToken();
        session.accessTokenExpiry = System.currentTimeMillis() + accounts.get("access_token_seconds").getAsLong() * 1000L;
        byAccessToken.put(session.accessToken, session);
        JsonObject answer = new JsonObject();
        answer.addProperty("accessToken", session.accessToken);
        answer.addProperty("accessTokenExpiry", session.accessTokenExpiry);
        return StandInServer.Response.json(201, answer);
    }

    /** DELETE with Access-Token: ends the session. */
    private StandInServer.Response logout(StandInServer.Request request) {
        if (!"DELETE".equals(request.method)) {
            return StandInServer.error(405, "DELETE only");
        }
        Session session = byAccessToken.remove(String.valueOf(header(request, "Access-Token")));
        if (session == null) {
            return StandInServer.error(401, "invalid_access_token");
        }
        byRefreshToken.remove(session.refreshToken);
        return StandInServer.Response.json(200, new JsonObject());
    }

    private static JsonObject userJson(JsonObject user) {
        JsonObject extra = new JsonObject();
        for (String key : new String[] {"oid", "ident", "first_name", "last_name", "email", "can_preview_events"}) {
            if (user.has(key)) {
                extra.add(key, user.get(key));
            }
        }
        extra.add("associated_events", user.has("events") ? user.get("events") : new JsonArray());
        JsonObject userJson = new JsonObject();
        userJson.add("extra", extra);
        JsonObject answer = new JsonObject();
        answer.add("user", userJson);
        return answer;
    }

    /** GET with Access-Token: the user of the session. */
    private StandInServer.Response profile(StandInServer.Request request) {
        Session session = session(header(request, "Access-Token"));
        if (session == null) {
            return StandInServer.error(401, "invalid_access_token");
        }
        return StandInServer.Response.json(200, userJson(session.user));
    }

    /** The access token a web page gets from the app: the "<name>_tokens" (URL-encoded JSON) or "user_tokens" cookie. */
    private static String cookieToken(StandInServer.Request request) {
        String cookies = header(request, "Cookie");
        if (cookies == null) {
            return null;
        }
        for (String cookie : cookies.split(";")) {
            int eq = cookie.indexOf('=');
            if (eq < 0 || !cookie.substring(0, eq).trim().endsWith("_tokens")) {
                continue;
            }
            JsonObject tokens = JsonParser.parseString(URLDecoder.decode(cookie.substring(eq + 1).trim(), StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : tokens.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    return entry.getValue().getAsString();
                }
            }
        }
        return null;
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** GET: the profile form; POST (form-encoded first_name, last_name): saves it and goes on to successUrl. */
    private StandInServer.Response profileEdit(StandInServer.Request request) {
        Session session = session(cookieToken(request));
        if (session == null) {
            return StandInServer.error(401, "invalid_access_token");
        }
        String successUrl = request.query.getOrDefault("successUrl", "nx://done/succeeded");
        String page;
        if ("POST".equals(request.method)) {
            Map<String, String> form = StandInServer.query(request.body);
            for (String key : new String[] {"first_name", "last_name"}) {
                if (form.containsKey(key) && !form.get(key).trim().isEmpty()) {
                    session.user.addProperty(key, form.get(key).trim());
                }
            }
            page = "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + html(successUrl) + "\"></head><body></body></html>";
        } else {
            JsonObject user = session.user;
            page = "<html><body><form method=\"post\" action=\"/profile_edit?successUrl=" + html(java.net.URLEncoder.encode(successUrl, StandardCharsets.UTF_8)) + "\">"
                    + "<input name=\"first_name\" value=\"" + html(user.get("first_name").getAsString()) + "\">"
                    + "<input name=\"last_name\" value=\"" + html(user.get("last_name").getAsString()) + "\">"
                    + "<button type=\"submit\">Save</button></form></body></html>";
        }
        return new StandInServer.Response(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
