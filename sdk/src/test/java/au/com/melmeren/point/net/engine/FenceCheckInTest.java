/*
 * Tests fence check-in, check-out, zone actions and location modes by handing positions straight
 * to every listener registered with the shadow LocationManager, on a test clock that moves one
 * second per position. setUp puts the last known position 300 m north of the office, subscribes a
 * Zones recorder, starts the engine against a StubBackend and waits for the start and the first
 * rules. walkTo and walk make positions along one meridian, and deliver runs the main looper after
 * each one. The tests compare Zones.events strings, dispatches the backend recorded,
 * notifications, activities, vibration and sound, and the update interval the SDK asked for.
 */
package au.com.melmeren.point.net.engine;

import static au.com.melmeren.point.net.engine.StubBackend.await;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.application.model.action.UrlAction;
import au.com.melmeren.point.ApplicationNotificationListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: fixes delivered to the listener PointService registered drive check-in, check-out, actions and modes. */
@RunWith(RobolectricTestRunner.class)
public class FenceCheckInTest {

    // zones of stubs/zones.json
    static final double OFFICE_LAT = -37.81, OFFICE_LON = 144.96;   // circle, 40 m
    static final double PARK_LAT = -37.8113, PARK_LON = 144.9615;   // inside the triangle
    static final double DEPOT_LAT = -37.8063, DEPOT_LON = 144.9655; // inside the box; no check-out, 600 s hold
    /**
     * 1/111000 degrees per metre, so 300 × M ≈ 0.0027° of latitude.
     */
    static final double M = 1 / 111000.0;                           // one metre of latitude

    private Application app;
    private StubBackend backend;
    private ServiceManager manager;
    private ServiceController<BlueDotPointService> service;
    private final Zones zones = new Zones();
    /**
     * The test's own clock: each position adds 1000 ms, and tests add hold times to it to skip
     * forward.
     */
    private long time = System.currentTimeMillis();
    /**
     * The meridian that walk() uses, set by the last walkTo; it starts at the office.
     */
    private double lon = OFFICE_LON;

    @Before
    public void setUp() throws Exception {
        StubBackend.resetSdk();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // 300 m north, outside the 40 m office circle, so nothing is checked in before a test
        // moves.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(OFFICE_LAT + 300 * M, OFFICE_LON));
        backend = new StubBackend(null);
        JSONObject account = StubBackend.account();
        manager = ServiceManager.getInstance(app);
        // Subscribed before authentication, so no event is missed.
        manager.subscribeForApplicationNotification(zones);
        ServiceStartTest.Listener status = new ServiceStartTest.Listener();
        manager.sendAuthenticationRequest(account.getString("packageName"), account.getString("apiKey"), account.getString("userName"), status, backend.url);
        service = Robolectric.buildService(BlueDotPointService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Tests move only after the service started and the first rules arrived.
        await(() -> status.started && status.zones != null);
    }

    @After
    public void tearDown() throws Exception {
        manager.stopPointService();
        service.destroy();
        backend.close();
    }

    @Test
    public void checksInAndOutOfCircleFence() throws Exception {
        Zones deaf = new Zones();
        // Subscribed and then unsubscribed, so this recorder must get no events.
        manager.subscribeForApplicationNotification(deaf);
        manager.unsubscribeForApplicationNotification(deaf);

        // 200 m and 100 m are outside the 40 m circle; only the position on the centre checks in.
        walk(OFFICE_LAT + 200 * M, OFFICE_LAT + 100 * M, OFFICE_LAT);
        assertEquals("[in zone-office/f-lobby {shop=12} checkOut=true]", zones.events.toString());
        JSONObject checkIn = awaitDispatch("checkIn", "zone-office");
        // The dispatch for the check-in names the office zone and lobby fence.
        assertEquals("zone-office/f-lobby", checkIn.getString("zoneId") + "/" + checkIn.getString("fenceId"));

        // out beyond the check-out distance: it takes five fixes outside
        walk(OFFICE_LAT + 100 * M, OFFICE_LAT + 200 * M, OFFICE_LAT + 300 * M, OFFICE_LAT + 310 * M);
        // Four positions away are not enough for a check-out.
        assertEquals(1, zones.events.size());
        walk(OFFICE_LAT + 320 * M);
        // The fifth position away in a row gives the check-out, with the zone's data.
        assertEquals("out zone-office/f-lobby {shop=12}", zones.events.get(1));
        // The check-out dispatch carries the check-in's notification id.
        assertEquals(checkIn.getString("checkInNotificationId"), awaitDispatch("checkOut", checkIn.getString("checkInNotificationId")).getString("checkInNotificationId"));
        assertTrue(deaf.events.isEmpty());
    }

    @Test
    public void triggersPolygonAndBoxFences() throws Exception {
        walkTo(PARK_LAT, PARK_LON);
        walkTo(DEPOT_LAT, DEPOT_LON);
        // Both are checked in; the depot reports checkOut=false because its zone has no check-out.
        assertEquals("[in zone-park/f-park {level=2} checkOut=true, in zone-depot/f-depot {dock=3} checkOut=false]", zones.events.toString());
    }

    @Test
    public void runsZoneActions() throws Exception {
        // Registers a 500 ms clip for the default notification sound so a shadow media player can
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Collects every shadow player created, to check the park zone's sound starts.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        manager.setNotificationIDResourceID(android.R.drawable.ic_dialog_info);
        // The message notification must show this icon and open this activity.
        manager.setCustomMessageAction(MessageActivity.class);
        walkTo(OFFICE_LAT, OFFICE_LON);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification message = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Welcome", shadowOf(message).getContentTitle().toString());
        assertEquals(android.R.drawable.ic_dialog_info, message.getSmallIcon().getResId());
        assertEquals(MessageActivity.class.getName(), shadowOf(message.contentIntent).getSavedIntent().getComponent().getClassName());

        walkTo(PARK_LAT, PARK_LON);
        // The park zone's URL action starts a VIEW activity.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/parking", view.getDataString());
        // the park zone also vibrates and sounds
        await(() -> shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() == 1000);
        await(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);

        // a URL that guessUrl cannot mend opens nothing
        UrlAction unparsable = new UrlAction();
        unparsable.setUrl("data:,x");
        // The task is run directly with the unparsable URL; no activity may be started.
        new NotificationActionTask(app, unparsable, null).run();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void disabledZoneDoesNotTrigger() throws Exception {
        // While disabled, walking onto the office centre gives no event.
        manager.setZoneDisableByApplication("zone-office", true);
        assertTrue(manager.isZoneDisabledByApplication("zone-office"));
        walkTo(OFFICE_LAT, OFFICE_LON);
        assertTrue(zones.events.isEmpty());

        manager.setZoneDisableByApplication("zone-office", false);
        assertFalse(manager.isZoneDisabledByApplication("zone-office"));
        // 10 m north of the centre is inside the 40 m circle, so the re-enabled zone checks in.
        walk(OFFICE_LAT + 10 * M);
        assertEquals("[in zone-office/f-lobby {shop=12} checkOut=true]", zones.events.toString());
    }

    @Test
    public void asksForHighModeNearFencesAndLowFarAway() throws Exception {
        walkTo(OFFICE_LAT + 2000 * M, OFFICE_LON);
        // 2 km from the office gives a 10000 ms update interval.
        assertEquals(10000, updateInterval());
        // Campus's north gate lies over 500 m from every other zone
        double gate = -37.805;
        walkTo(gate, 144.955);
        // Near the gate the interval drops to 1000 ms.
        assertEquals(1000, updateInterval());
        // checked in, its fence is held: LOW, until the pending check-out wants accurate fixes
        for (int i = 0; i < 10; i++) walk(gate + 200 * M);
        // Ten positions 200 m from the gate while checked in put the interval back to 10000 ms.
        assertEquals(10000, updateInterval());
        // Moves the clock 60 s on; the next two positions must bring back the 1000 ms interval.
        time += 60000;
        walk(gate + 200 * M, gate + 200 * M);
        assertEquals(1000, updateInterval());
    }

    @Test
    public void holdsZoneAfterTrigger() throws Exception {
        // a zone without check-out is held for its suppression time (600 s)
        walkTo(DEPOT_LAT, DEPOT_LON);
        // Leaving and coming straight back gives no second check-in while the depot is held.
        walk(DEPOT_LAT + 300 * M, DEPOT_LAT);
        assertEquals(1, zones.events.size());
        // After the 600 s hold has passed, the same walk checks in again.
        time += 600000;
        walk(DEPOT_LAT + 300 * M, DEPOT_LAT);
        assertEquals(2, zones.events.size());

        // after a check-out the zone is held for its suppression time (300 s)
        walkTo(OFFICE_LAT, OFFICE_LON);
        // Check-in on arrival (event 3), five positions 300 m away check out (event 4), and the
        // return is ignored while the zone is held.
        walk(OFFICE_LAT + 300 * M, OFFICE_LAT + 300 * M, OFFICE_LAT + 300 * M, OFFICE_LAT + 300 * M, OFFICE_LAT + 300 * M, OFFICE_LAT);
        assertEquals(4, zones.events.size());
        time += 300000;
        // After 300 s the return checks in again, giving event 5.
        walk(OFFICE_LAT + 300 * M, OFFICE_LAT);
        assertEquals(5, zones.events.size());
    }

    /** From 300 m north of a point to the point itself, in 100 m steps. */
    private void walkTo(double lat, double lon) {
        this.lon = lon;
        // Four positions: 300, 200, 100 and 0 m north of the target.
        for (int metres = 300; metres >= 0; metres -= 100) deliver(fix(lat + metres * M, lon));
    }

    /** Fixes along the meridian of the last walkTo. */
    private void walk(double... lats) {
        for (double lat : lats) deliver(fix(lat, lon));
    }

    private Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Every position reports 40 m accuracy.
        location.setAccuracy(40);
        // The clock moves on before it is stored, so each position is one second after the
        // previous one.
        location.setTime(time += 1000);
        return location;
    }

    private void deliver(Location location) {
        // Iterates over a copy, so a listener that registers or unregisters during
        // onLocationChanged cannot disturb the loop.
        for (LocationListener listener : new LinkedHashSet<>(shadowOf(locationManager()).getLocationUpdateListeners())) {
            listener.onLocationChanged(location);
        }
        // Runs main-looper work posted by the listeners before the next position is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long updateInterval() {
        LocationManager lm = locationManager();
        for (String provider : lm.getAllProviders()) {
            // Takes the first provider with any request and returns its first request's interval;
            // -1 means nothing was requested.
            if (!shadowOf(lm).getLocationRequests(provider).isEmpty()) return shadowOf(lm).getLocationRequests(provider).get(0).getIntervalMillis();
        }
        return -1;
    }

    private LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The first notification of that type the stand-in recorded whose line holds the text. */
    private JSONObject awaitDispatch(String type, String text) throws Exception {
        // Polls every 50 ms for up to 20 s and fails with every record listed if none matches.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (String line : backend.records) {
                JSONObject record = new JSONObject(line);
                // Every record line must parse as JSON with a kind field, or this throws.
                if (record.getString("kind").equals("dispatch") && line.contains(text)) {
                    JSONObject note = record.getJSONObject("digest").getJSONArray("notifications").getJSONObject(0);
                    // Only the first notification of the dispatch is checked against the type.
                    if (note.getString("type").equals(type)) return note;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type + " dispatched: " + backend.records);
    }

    /**
     * Empty activity, used only as the target of the message notification.
     */
    public static class MessageActivity extends Activity {
    }

    static class Zones implements ApplicationNotificationListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onCheckIntoFence(FenceInfo fence, ZoneInfo zone, LocationInfo location, Map<String, String> data, boolean checkOut) {
            // Every fence check-in must include its location.
            assertNotNull(location);
            events.add("in " + zone.getZoneId() + "/" + fence.getId() + " " + data + " checkOut=" + checkOut);
        }

        @Override
        public void onCheckedOutFromFence(FenceInfo fence, ZoneInfo zone, int minutes, Map<String, String> data) {
            events.add("out " + zone.getZoneId() + "/" + fence.getId() + " " + data);
        }

        @Override
        public void onCheckIntoBeacon(BeaconInfo beacon, ZoneInfo zone, LocationInfo location, Proximity proximity, Map<String, String> data, boolean checkOut) {
            events.add("in " + zone.getZoneId() + "/" + beacon.getId());
        }

        @Override
        public void onCheckedOutFromBeacon(BeaconInfo beacon, ZoneInfo zone, int minutes, Map<String, String> data) {
            events.add("out " + zone.getZoneId() + "/" + beacon.getId());
        }
    }
}
