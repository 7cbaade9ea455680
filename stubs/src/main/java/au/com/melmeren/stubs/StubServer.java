// Stands in for the SDK's backend: HTTPS on 127.0.0.1 with the codec's k/v JSON (shared BACKEND.md §5).
package au.com.melmeren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class StubServer {

    static final String M = "au.com.melmeren.";
    static final double EARTH = 6371000;

    final JSONArray accounts;
    final List<JSONObject> zones = new ArrayList<>();
    final double defaultRadius;
    final double refreshSeconds;
    final JSONObject configuration;
    int seq;

    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[0]).toAbsolutePath();
        JSONObject cfg = new JSONObject(Files.readString(file));
        StubServer stub = new StubServer(cfg, new JSONObject(Files.readString(file.resolveSibling(cfg.getString("zonesFile")))));
        char[] password = cfg.optString("keystorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file.resolveSibling(cfg.getString("keystore")))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), cfg.optInt("port", 0)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("PORT=" + server.getAddress().getPort());
        System.out.flush();
    }

    StubServer(JSONObject cfg, JSONObject zoneFile) {
        accounts = cfg.getJSONArray("accounts");
        defaultRadius = cfg.optDouble("defaultRadiusMeters", 5000);
        refreshSeconds = cfg.optDouble("refreshIntervalSeconds", 300);
        configuration = cfg.optJSONObject("configuration");
        HashSet<String> zoneIds = new HashSet<>(), objectIds = new HashSet<>();
        for (Object o : zoneFile.getJSONArray("zones")) {
            JSONObject z = (JSONObject) o;
            String id = z.optString("zoneId");
            check(!id.isEmpty() && zoneIds.add(id.toLowerCase()), "zoneId empty or repeated: " + id);
            check(objects(z).size() > 0, id + ": no fence or beacon");
            for (JSONObject f : objects(z)) {
                check(!f.optString("id").isEmpty() && objectIds.add(f.optString("id")), id + ": object id missing or repeated: " + f.optString("id"));
            }
            for (Object f : z.optJSONArray("fences", new JSONArray())) {
                checkFence((JSONObject) f);
            }
            for (Object b : z.optJSONArray("beacons", new JSONArray())) {
                JSONObject beacon = (JSONObject) b;
                UUID.fromString(beacon.getString("uuid"));
                beacon.getString("macAddress");
                check(beacon.get("txPower") instanceof Integer, beacon.optString("id") + ": txPower not an integer");
            }
            zones.add(z);
        }
    }

    static void check(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException("zones file: " + message);
    }

    static void checkFence(JSONObject f) {
        String id = f.optString("id");
        int shapes = 0;
        for (String shape : new String[] {"circle", "polygon", "box", "line"}) {
            if (f.has(shape)) shapes++;
        }
        check(shapes == 1, id + ": needs exactly one geometry");
        if (f.has("circle")) check(f.getJSONObject("circle").getDouble("radius") > 0, id + ": radius not above 0");
        if (f.has("line")) check(f.getJSONArray("line").length() >= 2, id + ": line needs 2 vertices");
        if (f.has("polygon")) {
            JSONArray v = f.getJSONArray("polygon");
            if (v.length() > 1 && v.getJSONObject(0).similar(v.getJSONObject(v.length() - 1))) v.remove(v.length() - 1);
            HashSet<String> distinct = new HashSet<>();
            for (Object p : v) distinct.add(((JSONObject) p).getDouble("lat") + "," + ((JSONObject) p).getDouble("lon"));
            check(distinct.size() >= 3, id + ": polygon needs 3 distinct vertices");
        }
    }

    static List<JSONObject> objects(JSONObject zone) {
        List<JSONObject> list = new ArrayList<>();
        for (Object o : zone.optJSONArray("fences", new JSONArray())) list.add((JSONObject) o);
        for (Object o : zone.optJSONArray("beacons", new JSONArray())) list.add((JSONObject) o);
        return list;
    }

    // --- HTTP ---

    void handle(HttpExchange exchange) {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject answer;
            try {
                answer = answer(body);
            } catch (Exception e) {
                answer = malformed(e.toString());
            }
            byte[] bytes = ascii(answer.toString()).getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    JSONObject answer(String body) {
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (Exception e) {
            return malformed("not a JSON object");
        }
        String c = request.optString("c");
        JSONObject d = kv(request);
        JSONObject credentials = kv(d.optJSONObject("credentials"));
        JSONObject digest = new JSONObject();
        if (c.endsWith(".AuthenticationRequest")) {
            if (account(credentials, true)) {
                record("auth", "ok", digest);
                return obj("web.api.model.authentication.AuthenticationSuccessResponse", "message", "Authenticated", "version", version());
            }
            record("auth", "invalidCredentials", digest);
            return obj("web.api.model.authentication.AuthenticationErrorResponse",
                    "description", "Unknown apiKey, packageName or userName", "name", "InvalidCredentials", "version", version());
        }
        String kind = c.endsWith(".RulesRequest") ? "rules" : c.endsWith(".DispatchNotificationRequest") ? "dispatch"
                : c.endsWith(".DataLogRequest") ? "datalog" : null;
        if (kind == null) {
            return malformed(c.isEmpty() ? "missing \"c\"" : "unknown class " + c);
        }
        if (!account(credentials, false)) {
            record(kind, "invalidCredentials", digest);
            return failure("Unknown apiKey or packageName", "InvalidCredentials", "InvalidCredentials");
        }
        if (kind.equals("rules")) {
            return rules(d);
        }
        if (kind.equals("dispatch")) {
            JSONArray notes = new JSONArray();
            JSONObject set = d.optJSONObject("notifications");
            JSONArray list = set == null ? null : set.optJSONArray("d");
            boolean success = list != null && list.length() > 0;
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject n = list.optJSONObject(i);
                String nc = n == null ? "" : n.optString("c");
                JSONObject f = kv(n);
                JSONObject note = new JSONObject();
                if (nc.endsWith(".CheckInNotification")) {
                    note.put("type", "checkIn");
                    for (String k : new String[] {"checkInNotificationId", "zoneId", "zoneName", "fenceId", "beaconId"}) {
                        note.put(k, f.opt(k) == null ? JSONObject.NULL : f.opt(k));
                    }
                } else if (nc.endsWith(".CheckOutNotification")) {
                    note.put("type", "checkOut");
                    for (String k : new String[] {"checkInNotificationId", "checkOutTime"}) {
                        note.put(k, f.opt(k) == null ? JSONObject.NULL : f.opt(k));
                    }
                } else {
                    note.put("type", "unknown");
                }
                success &= !f.optString("checkInNotificationId").isEmpty();
                notes.put(note);
            }
            digest.put("notifications", notes);
            record(kind, success ? "ok" : "badRequest", digest);
            return obj("web.api.model.notification.DispatchNotificationResponse",
                    "responseMessage", success ? "Received" : "Unreadable notification", "success", success, "version", version());
        }
        JSONObject entry = kv(d.optJSONObject("remoteDeviceDataLogEntry"));
        digest.put("timeStamp", entry.opt("timeStamp") == null ? JSONObject.NULL : entry.opt("timeStamp"));
        digest.put("exceptionTraceLog", entry.opt("exceptionTraceLog") == null ? JSONObject.NULL : entry.opt("exceptionTraceLog"));
        record(kind, "ok", digest);
        return obj("web.api.model.log.DataLogSuccessResponse", "version", version());
    }

    boolean account(JSONObject credentials, boolean withUser) {
        for (Object o : accounts) {
            JSONObject a = (JSONObject) o;
            if (a.getString("apiKey").equals(credentials.optString("apiKey")) && a.getString("packageName").equals(credentials.optString("packageName"))
                    && (!withUser || a.getString("userName").equalsIgnoreCase(credentials.optString("userName")))) {
                return true;
            }
        }
        return false;
    }

    JSONObject malformed(String reason) {
        record("malformed", "badRequest", new JSONObject().put("reason", reason));
        return failure("Malformed request", "BadRequest", reason);
    }

    JSONObject failure(String description, String name, String reason) {
        return obj("web.api.model.failure.GenericFailureResponse", "description", description, "name", name, "reason", reason, "version", version());
    }

    synchronized void record(String kind, String outcome, JSONObject digest) {
        System.out.println("{\"seq\":" + (++seq) + ",\"kind\":\"" + kind + "\",\"outcome\":\"" + outcome + "\",\"digest\":" + ascii(digest.toString()) + "}");
        System.out.flush();
    }

    // --- rule set for a position ---

    JSONObject rules(JSONObject d) {
        JSONObject point = kv(kv(d.optJSONObject("currentDevicePosition")).optJSONObject("point"));
        if (!(point.opt("latitude") instanceof Number) || !(point.opt("longitude") instanceof Number)) {
            record("rules", "badRequest", new JSONObject().put("reason", "NoPosition"));
            return failure("No device position", "BadRequest", "NoPosition");
        }
        double lat = point.getDouble("latitude"), lon = point.getDouble("longitude");
        double radius = d.optDouble("radius", 0) > 0 ? d.getDouble("radius") : defaultRadius;
        int limit = d.optInt("maxNumberOfFencesToReturn", 0) > 0 ? d.getInt("maxNumberOfFencesToReturn") : 500;

        List<Object[]> near = new ArrayList<>();
        for (JSONObject z : zones) {
            double dz = Double.MAX_VALUE;
            for (JSONObject o : objects(z)) dz = Math.min(dz, distance(lat, lon, o));
            if (dz <= radius) near.add(new Object[] {dz, z});
        }
        near.sort(Comparator.comparing((Object[] e) -> (Double) e[0]).thenComparing(e -> ((JSONObject) e[1]).getString("zoneId")));
        double page = radius;
        int count = 0;
        List<String> ids = new ArrayList<>();
        JSONArray rules = new JSONArray();
        for (Object[] e : near) {
            JSONObject z = (JSONObject) e[1];
            count += objects(z).size();
            if (count > limit) {
                page = Math.max(100, (Double) e[0]);
                break;
            }
            ids.add(z.getString("zoneId"));
            rules.put(rule(z));
        }
        List<String> sorted = new ArrayList<>(ids);
        sorted.sort(null);
        JSONObject ruleSet = obj("rules.model.rule.RuleSet",
                "ID", "rs-" + Integer.toHexString(String.join(",", sorted).hashCode()),
                "validDateRange", obj("time.model.range.DateRange", "start", System.currentTimeMillis(), "interval", refreshSeconds),
                "validArea", obj("model.geo.Circle", "center", point(lat, lon), "radius", page),
                "rules", list("java.util.HashSet", rules));
        record("rules", "ok", new JSONObject().put("lat", lat).put("lon", lon).put("radiusUsed", radius).put("zoneIds", ids).put("pageRadius", page));
        return obj("web.api.model.rules.RulesResponse", "version", version(), "rulesSet", ruleSet,
                "configuration", configuration == null ? null : envelope("application.model.device.DeviceConfiguration", configuration));
    }

    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // metres from (lat, lon) to a fence or beacon of the zones file
    static double distance(double lat, double lon, JSONObject o) {
        if (o.has("circle")) {
            JSONObject c = o.getJSONObject("circle");
            return Math.max(0, haversine(lat, lon, c.getDouble("lat"), c.getDouble("lon")) - c.getDouble("radius"));
        }
        if (!o.has("polygon") && !o.has("box") && !o.has("line")) {
            return haversine(lat, lon, o.getDouble("lat"), o.getDouble("lon"));
        }
        List<double[]> xy = new ArrayList<>();
        if (o.has("box")) {
            JSONObject b = o.getJSONObject("box");
            double[][] corners = {{b.getDouble("north"), b.getDouble("west")}, {b.getDouble("north"), b.getDouble("east")},
                    {b.getDouble("south"), b.getDouble("east")}, {b.getDouble("south"), b.getDouble("west")}};
            for (double[] p : corners) xy.add(project(lat, lon, p[0], p[1]));
        } else {
            for (Object p : o.optJSONArray(o.has("line") ? "line" : "polygon")) {
                xy.add(project(lat, lon, ((JSONObject) p).getDouble("lat"), ((JSONObject) p).getDouble("lon")));
            }
        }
        boolean closed = !o.has("line"), inside = false;
        double best = Double.MAX_VALUE;
        int n = xy.size();
        for (int i = 0; i < (closed ? n : n - 1); i++) {
            double[] a = xy.get(i), b = xy.get((i + 1) % n);
            if ((a[1] > 0) != (b[1] > 0) && 0 < a[0] + (b[0] - a[0]) * (0 - a[1]) / (b[1] - a[1])) inside = !inside;
            double dx = b[0] - a[0], dy = b[1] - a[1], len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(a[0] * dx + a[1] * dy) / len));
            best = Math.min(best, Math.hypot(a[0] + t * dx, a[1] + t * dy));
        }
        return closed && inside ? 0 : best;
    }

    // equirectangular metres around the origin (lat0, lon0)
    static double[] project(double lat0, double lon0, double lat, double lon) {
        return new double[] {Math.toRadians(lon - lon0) * Math.cos(Math.toRadians(lat0)) * EARTH, Math.toRadians(lat - lat0) * EARTH};
    }

    // --- zone to wire Rule (BACKEND.md §5.4) ---

    static JSONObject rule(JSONObject z) {
        String zoneId = z.getString("zoneId"), name = z.optString("name", zoneId), description = z.optString("description", "");
        JSONArray filters = new JSONArray();
        for (Object o : z.optJSONArray("fences", new JSONArray())) {
            JSONObject f = (JSONObject) o;
            String shape = f.has("circle") ? "circle" : f.has("polygon") ? "polygon" : f.has("box") ? "box" : "line";
            JSONObject geometry;
            if (shape.equals("circle")) {
                JSONObject c = f.getJSONObject("circle");
                geometry = obj("model.geo.Circle", "center", point(c.getDouble("lat"), c.getDouble("lon")), "radius", c.getDouble("radius"));
            } else if (shape.equals("box")) {
                JSONObject b = f.getJSONObject("box");
                geometry = obj("model.geo.BoundingBox", "northEast", point(b.getDouble("north"), b.getDouble("east")),
                        "southWest", point(b.getDouble("south"), b.getDouble("west")));
            } else {
                JSONArray vertices = new JSONArray();
                for (Object p : f.getJSONArray(shape)) vertices.put(point(((JSONObject) p).getDouble("lat"), ((JSONObject) p).getDouble("lon")));
                geometry = obj(shape.equals("line") ? "model.geo.LineString" : "model.geo.Polygon", "vertices", list("java.util.ArrayList", vertices));
            }
            JSONObject fence = obj("application.model.geo.Fence", "ID", f.getString("id"), "name", f.optString("name"),
                    "decription", f.optString("description", ""), "color", null, "applicationId", null, "geometry", geometry,
                    "accuracy", f.optString("accuracy", "high").equals("low") ? 0 : 1);
            filters.put(obj("application.model.rule.filter.FenceFilter", "id", f.getString("id") + "/filter", "name", f.optString("name"),
                    "description", "", "fence", fence));
        }
        for (Object o : z.optJSONArray("beacons", new JSONArray())) {
            JSONObject b = (JSONObject) o;
            JSONObject beacon = obj("application.model.beacon.Beacon", "ID", b.getString("id"), "name", b.optString("name"),
                    "description", b.optString("description", ""), "proximityUuid", b.getString("uuid"), "major", b.optInt("major"),
                    "minor", b.optInt("minor"), "txPower", b.getInt("txPower"), "range", b.optInt("range"), "macAddress", b.getString("macAddress"),
                    "status", "active", "type", 2, "private", false,
                    "location", obj("model.geo.Location", "point", point(b.getDouble("lat"), b.getDouble("lon")), "altitude", 0, "accuracy", 0, "altitudeAccuracy", 0));
            String proximity = b.optString("proximity", "far");
            filters.put(obj("application.model.rule.filter.BeaconFilter", "id", b.getString("id") + "/filter", "name", b.optString("name"),
                    "description", "", "beacon", beacon, "proximity", proximity.equals("immediate") ? 1 : proximity.equals("near") ? 2 : 3));
        }
        JSONObject filter = filters.length() == 1 ? filters.getJSONObject(0)
                : obj("rules.model.filter.impl.CompositeFilter", "id", zoneId + "/filter", "name", name, "description", "",
                        "operator", 1, "filters", list("java.util.HashSet", filters));

        JSONArray actions = new JSONArray();
        boolean notify = z.optBoolean("notifyApplication", true);
        actions.put(obj("application.model.action.ZoneCheckInOutAction", "zoneId", zoneId, "zoneName", name, "zoneDescription", description,
                "checkOut", z.optBoolean("checkOut", true), "notifyApplication", notify,
                "suppressionSeconds", z.optDouble("suppressionSeconds", 300), "suppressRules", list("java.util.HashSet", new JSONArray())));
        if (notify) {
            JSONObject data = z.optJSONObject("customData", new JSONObject());
            JSONArray k = new JSONArray(), v = new JSONArray();
            for (String key : data.keySet()) {
                k.put(key);
                v.put(String.valueOf(data.get(key)));
            }
            actions.put(obj("application.model.action.ApplicationNotificationAction", "ID", zoneId + "/app", "description", description,
                    "actionName", "ApplicationNotification", "customData",
                    new JSONObject().put("c", "java.util.HashMap").put("d", new JSONObject().put("k", k).put("v", v))));
        }
        JSONObject message = z.optJSONObject("message");
        if (message != null) {
            actions.put(obj("application.model.action.MessageAction", "ID", zoneId + "/msg", "description", description, "actionName", "Message",
                    "title", message.optString("title"), "iconUrl", null, "message", message.optString("text")));
        }
        if (z.has("url")) {
            actions.put(obj("application.model.action.URLAction", "ID", zoneId + "/url", "description", description, "actionName", "URL",
                    "url", z.getString("url")));
        }
        if (z.optBoolean("vibrate")) {
            actions.put(obj("application.model.action.VibrationAction", "ID", zoneId + "/vibrate", "description", description, "actionName", "Vibration"));
        }
        if (z.optBoolean("sound")) {
            actions.put(obj("application.model.action.SoundAction", "ID", zoneId + "/sound", "description", description, "actionName", "Sound"));
        }
        return obj("rules.model.rule.Rule", "name", name, "description", description, "filter", filter, "actions", list("java.util.ArrayList", actions));
    }

    // --- envelope ---

    // {"c": M + cls, "d": {"k": [...], "v": [...]}} from name/value pairs
    static JSONObject obj(String cls, Object... pairs) {
        JSONArray k = new JSONArray(), v = new JSONArray();
        for (int i = 0; i < pairs.length; i += 2) {
            k.put(pairs[i]);
            v.put(pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
        }
        return new JSONObject().put("c", M + cls).put("d", new JSONObject().put("k", k).put("v", v));
    }

    // the envelope of a plain JSON object's fields
    static JSONObject envelope(String cls, JSONObject fields) {
        List<Object> pairs = new ArrayList<>();
        for (String key : fields.keySet()) {
            pairs.add(key);
            pairs.add(fields.get(key));
        }
        return obj(cls, pairs.toArray());
    }

    static JSONObject list(String cls, JSONArray items) {
        return new JSONObject().put("c", cls).put("d", items);
    }

    static JSONObject point(double lat, double lon) {
        return obj("model.geo.Point", "latitude", lat, "longitude", lon);
    }

    static JSONObject version() {
        return obj("util.Version", "major", 1, "minor", 9, "revision", 4);
    }

    // the fields of an envelope object by name; empty when it is not one
    static JSONObject kv(JSONObject o) {
        JSONObject fields = new JSONObject();
        JSONObject d = o == null ? null : o.optJSONObject("d");
        JSONArray k = d == null ? null : d.optJSONArray("k"), v = d == null ? null : d.optJSONArray("v");
        for (int i = 0; k != null && v != null && i < Math.min(k.length(), v.length()); i++) {
            if (!v.isNull(i)) fields.put(k.optString(i), v.get(i));
        }
        return fields;
    }

    static String ascii(String json) {
        StringBuilder out = new StringBuilder(json.length());
        for (char ch : json.toCharArray()) {
            if (ch < 0x80) out.append(ch);
            else out.append(String.format("\\u%04x", (int) ch));
        }
        return out.toString();
    }
}
