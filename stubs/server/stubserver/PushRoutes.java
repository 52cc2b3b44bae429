/*
 * Stand-in server routes: push subscriptions (the app's /v3_push_notifications calls) and a push sender. Sending keeps
 * each push in an outbox per device token, for the device's push channel (the host) to deliver. publishUnpushed keeps a
 * notification whose push reached no device.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class PushRoutes {
    private static PushRoutes current;

    /** Subscriptions: {device_token, platform, resource_oid, ident}. */
    public final List<JsonObject> subscriptions = new ArrayList<>();
    private final Map<String, List<Map<String, String>>> outbox = new LinkedHashMap<>();
    private final StandInServer server;
    private int sent;

    private PushRoutes(StandInServer server) {
        this.server = server;
    }

    static void install(StandInServer server) {
        current = new PushRoutes(server);
        server.route("v3_push_notifications", current::subscriptions);
    }

    /** The push routes of the running server (null before it starts). */
    public static PushRoutes running() {
        return current;
    }

    /** POST {device_token, platform, resource_oid, ...} subscribes; DELETE /<token>?resource_oid= unsubscribes. */
    private StandInServer.Response subscriptions(StandInServer.Request request) {
        synchronized (subscriptions) {
            if ("POST".equals(request.method)) {
                JsonObject body = request.json();
                unsubscribe(body.get("device_token").getAsString(), body.get("resource_oid").getAsString());
                JsonObject subscription = new JsonObject();
                for (String key : new String[] {"device_token", "platform", "resource_oid", "ident"}) {
                    if (body.has(key)) {
                        subscription.add(key, body.get(key));
                    }
                }
                subscriptions.add(subscription);
                return StandInServer.Response.json(201, subscription);
            }
            if ("DELETE".equals(request.method) && request.path.size() == 1) {
                boolean removed = unsubscribe(request.path.get(0), request.query.get("resource_oid"));
                return removed ? StandInServer.Response.json(200, new JsonObject()) : StandInServer.error(404, "no such subscription");
            }
            JsonArray all = new JsonArray();
            subscriptions.forEach(all::add);
            return StandInServer.Response.json(200, all);
        }
    }

    private boolean unsubscribe(String token, String eventOid) {
        return subscriptions.removeIf(s -> s.get("device_token").getAsString().equals(token)
                && s.get("resource_oid").getAsString().equals(eventOid));
    }

    /** Sends a push to every device subscribed to the event on the android platform; returns how many. */
    public int send(String eventOid, String message, String nx) {
        int devices = 0;
        synchronized (subscriptions) {
            for (JsonObject subscription : subscriptions) {
                if (subscription.get("resource_oid").getAsString().equals(eventOid)
                        && "android".equals(subscription.get("platform").getAsString())) {
                    Map<String, String> push = new LinkedHashMap<>();
                    push.put("event_oid", eventOid);
                    push.put("message", message);
                    push.put("oid", "PUSH-" + (++sent));
                    if (nx != null) {
                        push.put("nx", nx);
                    }
                    outbox.computeIfAbsent(subscription.get("device_token").getAsString(), t -> new ArrayList<>()).add(push);
                    devices++;
                }
            }
        }
        return devices;
    }

    /**
     * A notification the planners published minutesAgo whose push reached no device: it is only among the event's
     * notifications (GuideRoutes answers them), where the app's check for missed pushes finds it.
     */
    public void publishUnpushed(String eventOid, String message, int minutesAgo) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject notification = new JsonObject();
        synchronized (subscriptions) {
            notification.addProperty("oid", "NOTE-" + (++sent));
        }
        notification.addProperty("event_oid", eventOid);
        notification.addProperty("message", message);
        notification.addProperty("published_at", format.format(new Date(System.currentTimeMillis() - minutesAgo * 60_000L)));
        synchronized (server.data) {
            server.data.getAsJsonArray("notifications").add(notification);
        }
    }

    /** Takes back what publishUnpushed published. */
    public void withdrawUnpushed() {
        synchronized (server.data) {
            server.data.add("notifications", new JsonArray());
        }
    }

    /** The pushes waiting for a device, taken out of the outbox. */
    public List<Map<String, String>> take(String deviceToken) {
        synchronized (subscriptions) {
            List<Map<String, String>> pushes = outbox.remove(deviceToken);
            return pushes == null ? List.of() : pushes;
        }
    }
}
