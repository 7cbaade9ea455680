/*
 * Plays the part of an app under Robolectric. It seeds a last-known fix and the SDK's location
 * simulation settings, starts the route feeder as a separate JVM, authenticates against a
 * StubBackend, drives the service the SDK starts and records each callback name in heard. Between
 * steps, await pumps the main looper so that SDK work posted there runs on the test thread. At the
 * end the test compares the whole recorded sequence.
 */
package au.com.melmeren.example;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.point.ApplicationNotificationListener;
import au.com.melmeren.point.ServiceStatusListener;
import au.com.melmeren.point.net.engine.BDError;
import au.com.melmeren.point.net.engine.BeaconInfo;
import au.com.melmeren.point.net.engine.BlueDotPointService;
import au.com.melmeren.point.net.engine.FenceInfo;
import au.com.melmeren.point.net.engine.LocationInfo;
import au.com.melmeren.point.net.engine.ServiceManager;
import au.com.melmeren.point.net.engine.StubBackend;
import au.com.melmeren.point.net.engine.ZoneInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Example app (issue 9): starts the SDK against the stand-in of stubs/, lets the feeder of stubs/ walk
 * stubs/route.json through the Office circle by the SDK's location simulation, and prints each callback.
 * Robolectric plays Android: it runs the service the SDK asks for and delivers posted work.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkExample implements ServiceStatusListener, ApplicationNotificationListener {

    /**
     * Appended to by the callbacks and scanned by await; a copy-on-write list lets a scan run
     * while another thread appends.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Test
    public void walksThroughTheOffice() throws Exception {
        StubBackend.resetSdk();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);   // the device's last fix: where the route starts
        here.setLatitude(-37.81);
        here.setLongitude(144.959);
        here.setTime(System.currentTimeMillis());
        // Makes the fix the passive provider's last known location, which is the route's starting
        // point.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
        // the SDK's test mode: fixes come from the location test tool on 127.0.0.1:6868
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean("BDTestLocationSimulate", true).putString("BDTestLocationServerIP", "127.0.0.1").commit();

        // Started before authentication so that fixes are on offer when simulation begins; commit
        // above wrote the prefs synchronously, before any SDK call.
        Process feeder = startFeeder();
        // The backend closes before finally stops the feeder, and the final assertion runs only
        // after both cleanups.
        try (StubBackend backend = new StubBackend(null)) {
            JSONObject account = StubBackend.account();
            ServiceManager manager = ServiceManager.getInstance(app);
            // Subscribed before authenticating so that zones, the first expected callback, is not
            // missed.
            manager.subscribeForApplicationNotification(this);
            manager.sendAuthenticationRequest(account.getString("packageName"), account.getString("apiKey"), account.getString("userName"), this, backend.url);
            // Builds the service from the Intent the SDK asked to start, then drives onCreate and
            // onStartCommand with flags 0 and startId 1.
            ServiceController<BlueDotPointService> service = Robolectric.buildService(BlueDotPointService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // In the expected order, zones, started and check-in come first, so this wait covers
            // them too.
            await("check-out");
            manager.stopPointService();
            service.destroy();
            await("stopped");
        } finally {
            feeder.destroy();
            feeder.waitFor();   // frees 127.0.0.1:6868 for the next user
        }
        assertEquals("[zones, started, check-in, check-out, stopped]", heard.toString());
    }

    /** The feeder of stubs/ plays a copy of route.json at a fix every 0.3 s. */
    private static Process startFeeder() throws Exception {
        JSONObject route = new JSONObject(new String(Files.readAllBytes(new File("../stubs/route.json").toPath()), "UTF-8"));
        File copy = File.createTempFile("route", ".json");
        copy.deleteOnExit();
        // Forces a fix every 300 ms. Writing a temp copy leaves route.json untouched, and the copy
        // is deleted when the JVM exits.
        Files.write(copy.toPath(), route.put("intervalMs", 300).toString().getBytes("UTF-8"));
        // Runs on the same Java runtime as the test, from stubs' compiled classes, with stderr
        // merged so one reader sees all output.
        Process feeder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", "../stubs/target/classes",
                "au.com.melmeren.stubs.LocationFeeder", copy.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(feeder.getInputStream(), "UTF-8"));
        // Blocks until the feeder prints; null means it exited without printing.
        String first = out.readLine();
        assertTrue("feeder did not start (is stubs/ built? port 6868 taken?): " + first, first != null && first.startsWith("LISTENING="));
        // Discarding the rest of the output keeps the feeder from stalling on a full pipe, and as
        // a daemon the thread cannot keep the JVM alive.
        Thread drain = new Thread(() -> out.lines().forEach(line -> { }));
        drain.setDaemon(true);
        drain.start();
        return feeder;
    }

    /** Lets Android's main looper run until the app has heard the callback. */
    private void await(String callback) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!heard.contains(callback)) {
            assertTrue("no " + callback + " in " + heard, System.currentTimeMillis() < end);
            // Runs the tasks posted to the main looper; the 20 ms sleep then gives network and
            // feeder threads time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void hear(String callback, String detail) {
        // trim drops the trailing space when detail is empty.
        System.out.println(("app: " + callback + " " + detail).trim());
        heard.add(callback);
    }

    @Override public void onBlueDotPointServiceStartedSuccess() { hear("started", ""); }
    @Override public void onBlueDotPointServiceStop() { hear("stopped", ""); }
    /**
     * Printed but not recorded, so an error that halts the walk surfaces as an await timeout.
     */
    @Override public void onBlueDotPointServiceError(BDError error) { System.out.println("app: error " + error.getReason()); }
    /**
     * Sorted so that the printed line does not depend on list order.
     */
    @Override public void onRuleUpdate(List<ZoneInfo> zones) { hear("zones", zones.stream().map(ZoneInfo::getZoneId).sorted().collect(Collectors.joining(" "))); }

    @Override
    public void onCheckIntoFence(FenceInfo fence, ZoneInfo zone, LocationInfo location, Map<String, String> data, boolean checkOut) {
        hear("check-in", zone.getZoneId() + "/" + fence.getId() + " " + data);
    }

    @Override
    public void onCheckedOutFromFence(FenceInfo fence, ZoneInfo zone, int minutes, Map<String, String> data) {
        hear("check-out", zone.getZoneId() + "/" + fence.getId() + " after " + minutes + " min");
    }

    @Override
    public void onCheckIntoBeacon(BeaconInfo beacon, ZoneInfo zone, LocationInfo location, Proximity proximity, Map<String, String> data, boolean checkOut) {
        // Fence and beacon check-ins record the same name, so the final assertion cannot tell them
        // apart.
        hear("check-in", zone.getZoneId() + "/" + beacon.getId());
    }

    @Override
    public void onCheckedOutFromBeacon(BeaconInfo beacon, ZoneInfo zone, int minutes, Map<String, String> data) {
        hear("check-out", zone.getZoneId() + "/" + beacon.getId());
    }
}
