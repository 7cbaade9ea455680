/*
 * Checks TelegraphJsonCodec against the wire JSON in both directions. On the wire an object is
 * {"c": class name, "d": {"k": [...], "v": [...]}}, with keys and values as parallel arrays in a
 * fixed order. A collection is {"c": java.util type, "d": [...]}. The private builders o, coll,
 * pt, fenceFilter, zone and version assemble such JSON by hand for the decoding test. That test
 * parses a rules response and checks the models, including whether decoded rules are satisfied
 * once their criterion providers are stubbed. The encoding test reads each request's key order
 * back through assertKeys, and the last test sends a check-in through encode, string and parse.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.application.model.action.ApplicationNotificationAction;
import au.com.melmeren.application.model.action.MessageAction;
import au.com.melmeren.application.model.action.SoundAction;
import au.com.melmeren.application.model.action.UrlAction;
import au.com.melmeren.application.model.action.VibrationAction;
import au.com.melmeren.application.model.action.ZoneCheckInOutAction;
import au.com.melmeren.application.model.action.notification.CheckInNotification;
import au.com.melmeren.application.model.action.notification.CheckOutNotification;
import au.com.melmeren.application.model.action.notification.Notification;
import au.com.melmeren.application.model.beacon.BeaconDetection;
import au.com.melmeren.application.model.device.Orientation;
import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.application.model.geo.PositionSample;
import au.com.melmeren.application.model.log.RemoteDeviceDataLogEntry;
import au.com.melmeren.application.model.rule.criterion.FenceEntry;
import au.com.melmeren.application.model.rule.entry.BeaconEntry;
import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.LineString;
import au.com.melmeren.model.geo.Location;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;
import au.com.melmeren.rule.Rule;
import au.com.melmeren.rule.group.CompositeRule;
import au.com.melmeren.rules.model.action.Action;
import au.com.melmeren.rules.model.zone.RuleBeacon;
import au.com.melmeren.transport.model.response.Response;
import au.com.melmeren.util.Version;
import au.com.melmeren.web.api.model.authentication.AuthenticationRequest;
import au.com.melmeren.web.api.model.authentication.credentials.DeviceCredentials;
import au.com.melmeren.web.api.model.log.DataLogRequest;
import au.com.melmeren.web.api.model.notification.DispatchNotificationRequest;
import au.com.melmeren.web.api.model.rules.ClientData;
import au.com.melmeren.web.api.model.rules.RuleResponse;
import au.com.melmeren.web.api.model.rules.RulesRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TelegraphJsonCodecTest {

    /**
     * Every model class on the wire carries this prefix. o and assertKeys add it, so callers pass
     * only the rest of the name.
     */
    private static final String P = "au.com.melmeren.";

    /**
     * The round-trip test parses with a second codec, so nothing kept by the encoding instance is
     * needed to read its output.
     */
    private final TelegraphJsonCodec codec = new TelegraphJsonCodec();

    // {"c":P+c,"d":{"k":[...],"v":[...]}} from key/value pairs
    private static JSONObject o(String c, Object... kv) throws JSONException {
        // kv alternates key and value, so each value lands at its key's index. For example,
        // o("util.Version", "major", 1, "minor", 9) puts major and minor in k and 1 and 9 in v.
        JSONArray k = new JSONArray(), v = new JSONArray();
        for (int i = 0; i < kv.length; i += 2) { k.put(kv[i]); v.put(kv[i + 1]); }
        return new JSONObject().put("c", P + c).put("d", new JSONObject().put("k", k).put("v", v));
    }

    private static JSONObject coll(String c, Object... items) throws JSONException {
        // Items go straight into d as an array, with no k/v split; coll("HashSet") with no items
        // gives an empty set.
        return new JSONObject().put("c", "java.util." + c).put("d", new JSONArray(Arrays.asList(items)));
    }

    private static JSONObject pt(double lat, double lon) throws JSONException {
        return o("model.geo.Point", "latitude", lat, "longitude", lon);
    }

    private static JSONObject fenceFilter(String id, JSONObject geometry) throws JSONException {
        // The filter's id is the fence id plus /filter. decription is the key as the wire spells
        // it, and accuracy 1 decodes to Fence.Accuracy.High, as asserted below.
        return o("application.model.rule.filter.FenceFilter", "id", id + "/filter", "name", id, "fence",
                o("application.model.geo.Fence", "ID", id, "name", id, "decription", "d", "color", JSONObject.NULL,
                        "geometry", geometry, "accuracy", 1));
    }

    private static JSONObject zone(String id, JSONObject filter, JSONObject... actions) throws JSONException {
        // Every zone's action list starts with a check-in/out action that has check-out on, 300
        // suppression seconds and no suppress rules. Any extra actions follow it in the order
        // given.
        JSONObject zca = o("application.model.action.ZoneCheckInOutAction", "zoneId", id, "zoneName", id, "zoneDescription", "",
                "checkOut", true, "notifyApplication", true, "suppressionSeconds", 300, "suppressRules", coll("HashSet"));
        List<Object> all = new ArrayList<Object>(Collections.singletonList(zca));
        all.addAll(Arrays.asList(actions));
        // The wire rule class decodes to a RuleBeacon whose rule comes from filter and whose
        // actions come from actions.
        return o("rules.model.rule.Rule", "name", id, "description", "", "filter", filter, "actions", coll("ArrayList", all.toArray()));
    }

    private static JSONObject version() throws JSONException {
        return o("util.Version", "major", 1, "minor", 9, "revision", 4);
    }

    /**
     * A mutable one-element set, used for the providers' criterion sets.
     */
    private static <T> Set<T> setOf(T t) {
        return new HashSet<T>(Collections.singletonList(t));
    }

    @Test
    public void decodesRulesResponse() throws Exception {
        String a = "application.model.action.";
        // customData is a HashMap on the wire. Its single entry, shop to 12, uses the same k/v
        // arrays as an object.
        JSONObject data = new JSONObject().put("c", "java.util.HashMap").put("d",
                new JSONObject().put("k", new JSONArray().put("shop")).put("v", new JSONArray().put("12")));
        // The circle zone has a fence filter around a circle of radius 40, plus five more actions
        // whose order is checked after decoding.
        JSONObject circleZone = zone("z-circle",
                fenceFilter("f-circle", o("model.geo.Circle", "center", pt(-37.81, 144.96), "radius", 40)),
                o(a + "ApplicationNotificationAction", "ID", "app", "description", "", "actionName", "App", "customData", data),
                o(a + "MessageAction", "ID", "msg", "actionName", "Message", "title", "Welcome", "iconUrl", JSONObject.NULL, "message", "Hello"),
                o(a + "URLAction", "ID", "url", "actionName", "Url", "url", "https://example.com/"),
                o(a + "SoundAction", "ID", "snd"), o(a + "VibrationAction", "ID", "vib"));
        // Operator 1 joins three fence filters held in a HashSet: a three-vertex polygon, a
        // bounding box and a two-point line.
        JSONObject orZone = zone("z-or", o("rules.model.filter.impl.CompositeFilter", "id", "or", "operator", 1, "filters", coll("HashSet",
                fenceFilter("f-poly", o("model.geo.Polygon", "vertices", coll("ArrayList", pt(-37.811, 144.961), pt(-37.811, 144.962), pt(-37.812, 144.9615)))),
                fenceFilter("f-box", o("model.geo.BoundingBox", "northEast", pt(-37.80, 144.97), "southWest", pt(-37.81, 144.96))),
                fenceFilter("f-line", o("model.geo.LineString", "vertices", coll("ArrayList", pt(-37.814, 144.960), pt(-37.814, 144.961)))))));
        // The beacon zone asks for proximity 2, and its beacon's location point decodes to the
        // beacon's geometry.
        JSONObject beaconZone = zone("z-beacon", o("application.model.rule.filter.BeaconFilter", "id", "b/filter", "proximity", 2, "beacon",
                o("application.model.beacon.Beacon", "ID", "b-desk", "proximityUuid", "6f1c2a3b-0000-4000-8000-00000000a001", "major", 1, "minor", 7,
                        "txPower", -59, "range", 10, "macAddress", "02:00:00:00:00:01", "status", "active", "type", 2, "private", false,
                        "location", o("model.geo.Location", "point", pt(-37.8101, 144.9601), "altitude", 0, "accuracy", 0, "altitudeAccuracy", 0))));
        // The response wraps the version, a rule set and a device configuration. The rule set has
        // a date range with start 0 and interval 300, a circle of radius 5000 as its valid area,
        // and the three zones.
        JSONObject json = o("web.api.model.rules.RulesResponse", "version", version(),
                "rulesSet", o("rules.model.rule.RuleSet", "ID", "rs", "validDateRange", o("time.model.range.DateRange", "start", 0, "interval", 300),
                        "validArea", o("model.geo.Circle", "center", pt(-37.81, 144.96), "radius", 5000),
                        "rules", coll("HashSet", circleZone, orZone, beaconZone)),
                "configuration", o("application.model.device.DeviceConfiguration", "beaconActivationDistance", 50,
                        "endpointUrl", "https://127.0.0.1/", "filteringEnabled", true, "applicationLoggingEnabled", false));

        Response response = codec.parseResponse(json);

        RuleResponse rules = (RuleResponse) response;
        assertEquals(new Version(1, 9, 4), rules.getVersion());
        assertEquals(300.0, rules.getRulesSet().getValidDateRange().getInterval(), 0);
        assertEquals(5000.0, ((Circle) rules.getRulesSet().getValidArea()).getRadius(), 0);
        assertEquals(50f, rules.getConfiguration().getBeaconActivationDistance(), 0);
        assertEquals("https://127.0.0.1/", rules.getConfiguration().getEndpointUrl());
        // The zones come back in a set with no fixed order, so the loop tells them apart by the
        // type of their rule.
        assertEquals(3, rules.getRulesSet().getRules().size());
        for (RuleBeacon zone : rules.getRulesSet().getRules()) {
            Rule rule = zone.getRule();
            // Index 0 is the check-in/out action in every zone, because zone() puts it first and
            // decoding keeps list order.
            ZoneCheckInOutAction zca = (ZoneCheckInOutAction) zone.getActions().get(0);
            assertTrue(zca.isCheckOut());
            assertEquals(300.0, zca.getSuppressionSeconds(), 0);
            // A fence filter decodes to FenceEntry, the composite filter to CompositeRule and the
            // beacon filter to BeaconEntry.
            if (rule instanceof FenceEntry) {
                assertEquals("z-circle", zca.getZoneId());
                Fence fence = ((FenceEntry) rule).getFence();
                assertEquals("f-circle", fence.getID());
                assertEquals("d", fence.getDescription());
                assertEquals(Fence.Accuracy.High, fence.getAccuracy());
                assertEquals(40.0, ((Circle) fence.getGeometry()).getRadius(), 0);
                List<Class<?>> types = new ArrayList<Class<?>>();
                for (Action action : zone.getActions()) types.add(action.getClass());
                // URLAction on the wire becomes UrlAction, and the decoded list keeps the order it
                // was built in.
                assertEquals(Arrays.<Class<?>>asList(ZoneCheckInOutAction.class, ApplicationNotificationAction.class, MessageAction.class,
                        UrlAction.class, SoundAction.class, VibrationAction.class), types);
                // Indices 1 to 3 follow that order: application notification, message, URL.
                assertEquals("12", ((ApplicationNotificationAction) zone.getActions().get(1)).getCustomData().get("shop"));
                assertEquals("Welcome", ((MessageAction) zone.getActions().get(2)).getTitle());
                assertEquals("https://example.com/", ((UrlAction) zone.getActions().get(3)).getUrl());
            } else if (rule instanceof CompositeRule) {
                assertEquals("z-or", zca.getZoneId());
                Set<Class<?>> geometries = new HashSet<Class<?>>();
                FenceEntry line = null;
                for (Rule child : ((CompositeRule) rule).getRules()) {
                    Fence fence = ((FenceEntry) child).getFence();
                    geometries.add(fence.getGeometry().getClass());
                    // The line fence is kept so it can serve as the single hit below.
                    if (fence.getGeometry() instanceof LineString) line = (FenceEntry) child;
                    if (fence.getGeometry() instanceof Polygon) assertEquals(3, ((Polygon) fence.getGeometry()).getVertices().size());
                }
                assertEquals(new HashSet<Class<?>>(Arrays.<Class<?>>asList(Polygon.class, BoundingBox.class, LineString.class)), geometries);
                // operator 1 is OR: one hit fence satisfies the zone
                Set<Fence> hits = setOf(line.getFence());
                // Each child reads the hit set from its Fences provider. Only the line fence is in
                // it, so two of the three children fail and the composite is satisfied through OR
                // alone.
                for (Rule child : ((CompositeRule) rule).getRules()) ((FenceEntry) child).setCriterionProvider("Fences", () -> hits);
                assertTrue(rule.isSatisfied());
            } else {
                assertEquals("z-beacon", zca.getZoneId());
                BeaconEntry entry = (BeaconEntry) rule;
                assertEquals("02:00:00:00:00:01", entry.getBeacon().getMacAddress());
                assertEquals("6f1c2a3b-0000-4000-8000-00000000a001", entry.getBeacon().getProximityUuid().toString());
                assertEquals(-37.8101, ((Point) entry.getBeacon().getGeometry()).getLatitude(), 0);
                // proximity 2 is Near: a Near sighting satisfies it, a Far one does not
                Set<BeaconDetection> seen = new HashSet<BeaconDetection>();
                // The provider returns the set itself, so detections added afterwards are seen at
                // evaluation.
                entry.setCriterionProvider("Beacons", () -> seen);
                BeaconDetection detection = new BeaconDetection();
                detection.setBeacon(entry.getBeacon());
                detection.setProximity(Proximity.Far);
                seen.add(detection);
                // One Far detection of the beacon is not enough for a filter that asks for Near.
                assertFalse(entry.isSatisfied());
                BeaconDetection near = new BeaconDetection();
                near.setBeacon(entry.getBeacon());
                near.setProximity(Proximity.Near);
                // The provider is swapped for one holding only the Near detection.
                entry.setCriterionProvider("Beacons", () -> setOf(near));
                assertTrue(entry.isSatisfied());
            }
        }
        // a wrong response class is rejected without an exception
        assertNull(codec.parseResponse(o("web.api.model.rules.RuleResponse", "version", version())));
    }

    // asserts the class name and the key order; a null expected key is not checked
    private static JSONArray assertKeys(JSONObject json, String c, String... keys) throws JSONException {
        // Also checks that the number of keys equals the expected count, so an added or dropped
        // key fails even at a null position. The returned v array is read with the same indices.
        assertEquals(P + c, json.getString("c"));
        JSONArray k = json.getJSONObject("d").getJSONArray("k");
        assertEquals(keys.length, k.length());
        for (int i = 0; i < keys.length; i++) if (keys[i] != null) assertEquals(keys[i], k.getString(i));
        return json.getJSONObject("d").getJSONArray("v");
    }

    /**
     * Sets fixed values for every field the round trip checks. A fresh instance is built for each
     * use, so equals compares two separate objects.
     */
    private static CheckInNotification checkIn() {
        CheckInNotification in = new CheckInNotification();
        in.setCheckInNotificationId("ci-1");
        in.setZoneId("z-circle");
        in.setFenceId("f-circle");
        in.setCreationDate(new Date(1700000000000L));
        in.setProximity(Proximity.Near);
        in.setSpeed(2.5f);
        in.setDevicePhysicalOrientation(new Orientation(90f, 10f, 5f));
        PositionSample sample = new PositionSample();
        sample.setTime(new Date(1699999999000L));
        Location location = new Location();
        location.setPoint(new Point(-37.81, 144.96));
        sample.setLocation(location);
        in.setPositionSample(sample);
        return in;
    }

    @Test
    public void encodesRequestsInWireOrder() throws Exception {
        DeviceCredentials credentials = new DeviceCredentials();
        credentials.setEmail("dev@example.com");
        credentials.setPlatform("Android");
        credentials.setPackageName("com.example.app");
        credentials.setApiKey("test-key");
        String w = "web.api.model.";

        AuthenticationRequest auth = new AuthenticationRequest();
        auth.setCredentials(credentials);
        auth.setVersion(new Version(1, 9, 4));
        // The credentials are value 0 and the version is value 1; the version's revision, at index
        // 2, is 4.
        JSONArray v = assertKeys(codec.encodeRequest(auth), w + "authentication.AuthenticationRequest", "credentials", "version");
        // The email is sent under the key userName and the platform under platformName.
        JSONArray cv = assertKeys(v.getJSONObject(0), w + "authentication.credentials.DeviceCredentials", "userName", "platformName", "packageName", "apiKey");
        assertEquals("dev@example.com", cv.getString(0));
        assertEquals(4, assertKeys(v.getJSONObject(1), "util.Version", "major", "minor", "revision").getInt(2));

        RulesRequest rules = new RulesRequest();
        rules.setCredentials(credentials);
        rules.setVersion(new Version(1, 9, 4));
        rules.setMaxNumberOfFencesToReturn(500);
        Location position = new Location();
        position.setPoint(new Point(-37.81, 144.96));
        rules.setCurrentDevicePosition(position);
        ClientData clientData = new ClientData();
        clientData.setBackLightStatus("true");
        rules.setClientData(clientData);
        // All six keys are sent even though radius was never set; its value at index 3 is JSON
        // null.
        v = assertKeys(codec.encodeRequest(rules), w + "rules.RulesRequest",
                "maxNumberOfFencesToReturn", "currentDevicePosition", "credentials", "radius", "version", "clientData");
        assertEquals(500, v.getInt(0));
        assertTrue(v.isNull(3));
        // A location sends all four keys although only its point was set.
        assertKeys(v.getJSONObject(1), "model.geo.Location", "point", "altitude", "accuracy", "altitudeAccuracy");
        // ClientData sends seven keys; speed was never set, so index 6 holds null.
        assertTrue(assertKeys(v.getJSONObject(5), w + "rules.ClientData", "backLightStatus", "installationRef", "locationMethod",
                "batteryStatus", "deviceType", "osVersion", "speed").isNull(6));

        CheckOutNotification out = new CheckOutNotification();
        out.setCheckInNotificationId("ci-1");
        out.setCheckOutTime(new Date(1700000100000L));
        DispatchNotificationRequest dispatch = new DispatchNotificationRequest();
        dispatch.setCredentials(credentials);
        dispatch.setVersion(new Version(1, 9, 4));
        // A LinkedHashSet keeps the check-in before the check-out, so the notifications can be
        // read by index.
        dispatch.setNotifications(new LinkedHashSet<Notification>(Arrays.asList(checkIn(), out)));
        v = assertKeys(codec.encodeRequest(dispatch), w + "notification.DispatchNotificationRequest", "notifications", "credentials", "version");
        // The notification set is a collection, so its d is a plain array.
        JSONArray notifications = v.getJSONObject(0).getJSONArray("d");
        assertEquals(2, notifications.length());
        // the 15th key, the install id, is left unchecked
        assertKeys(notifications.getJSONObject(0), "application.model.action.notification.CheckInNotification",
                "deviceInterfaceOrientation", "ruleId", "deviceType", "beaconId", "beaconName", "devicePhysicalOrientation", "os",
                "positionSample", "applicationBundleId", "fenceId", "fenceName", "speed", "zoneName", "zoneId", null, "osVersion",
                "creationDate", "sdkVersion", "appBuildVersion", "proximity", "applicationId", "checkInNotificationId");
        // checkOutTime is sent as epoch milliseconds at index 1. creationDate was never set on
        // this notification, yet it still comes out positive at index 2.
        JSONArray outV = assertKeys(notifications.getJSONObject(1), "application.model.action.notification.CheckOutNotification",
                "checkInNotificationId", "checkOutTime", "creationDate");
        assertEquals(1700000100000L, outV.getLong(1));
        assertTrue(outV.getLong(2) > 0);
        // a check-in without a creation date is sent, stamped now
        CheckInNotification undated = checkIn();
        undated.setCreationDate(null);
        // Index 16 is creationDate in the check-in key order above; a positive value there shows a
        // time was filled in for the null.
        assertTrue(codec.encodeCheckInNotification(undated).getJSONObject("d").getJSONArray("v").getLong(16) > 0);

        RemoteDeviceDataLogEntry entry = new RemoteDeviceDataLogEntry();
        entry.setExceptionTraceLog("trace");
        entry.setTimeStamp(new Date(1700000000000L));
        DataLogRequest log = new DataLogRequest();
        log.setCredentials(credentials);
        log.setVersion(new Version(1, 9, 4));
        log.setRemoteDeviceDataLogEntry(entry);
        v = assertKeys(codec.encodeRequest(log), w + "log.DataLogRequest", "credentials", "version", "remoteDeviceDataLogEntry");
        // The log entry sends 16 keys, with exceptionTraceLog at index 11.
        assertEquals("trace", assertKeys(v.getJSONObject(2), "application.model.log.RemoteDeviceDataLogEntry", "apiKey", "installationRef",
                "locationMethod", "batteryStatus", "userName", "backLightStatus", "platform", "speed", "deviceType", "osVersion",
                "sdkVersion", "exceptionTraceLog", "debugLog", "packageName", "timeStamp", "geoLocation").getString(11));
    }

    @Test
    public void checkInSurvivesStorageRoundTrip() throws Exception {
        // Turned into a string and parsed back, the way a check-in would be when stored.
        String stored = codec.encodeCheckInNotification(checkIn()).toString();

        CheckInNotification back = new TelegraphJsonCodec().parseCheckInNotification(new JSONObject(stored));

        // Besides equals, the field checks cover each nested part: creation date, enum proximity,
        // float speed, orientation, sample time and point.
        assertEquals(checkIn(), back);
        assertEquals("z-circle", back.getZoneId());
        assertEquals("f-circle", back.getFenceId());
        assertEquals(new Date(1700000000000L), back.getCreationDate());
        assertEquals(Proximity.Near, back.getProximity());
        assertEquals(2.5f, back.getSpeed(), 0);
        assertEquals(90f, back.getDevicePhysicalOrientation().getAzimuth(), 0);
        assertEquals(new Date(1699999999000L), back.getPositionSample().getTime());
        assertEquals(-37.81, back.getPositionSample().getLocation().getPoint().getLatitude(), 0);
    }
}
