/*
 * Runs the SDK's start end to end under Robolectric. ServiceManager receives an authentication
 * request, the test plays Android's part by building BlueDotPointService from the intent
 * ServiceManager asked to start, and a Listener records the status callbacks. setUp clears the
 * SDK's singletons, grants both location permissions, turns on the BLE feature and places the
 * device; a test may undo one of these to reach an error path. Every test follows the same order:
 * authenticate, startService, await a callback, then stopByAndroid. StubBackend.await idles the
 * main looper so that posted callbacks run.
 */
package au.com.melmeren.point.net.engine;

import static au.com.melmeren.point.net.engine.StubBackend.await;
import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import au.com.melmeren.point.ServiceStatusListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: the app starts the SDK against the stand-in, gets its zones and stops it; the error paths of the start. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

    private Application app;
    private JSONObject account;
    /**
     * A new Listener per test, since JUnit builds a fresh instance of the class for each test
     * method.
     */
    private final Listener listener = new Listener();

    @Before
    public void setUp() throws Exception {
        StubBackend.resetSdk();
        app = RuntimeEnvironment.getApplication();
        account = StubBackend.account();
        // Both permissions are granted here; the permission test denies the fine one again
        // afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        StubBackend.placeDevice(app, -37.8102, 144.9601);
    }

    @Test
    public void startsLoadsZonesAndStops() throws Exception {
        // The zones file path is relative to sdk/; StubBackend makes it absolute before the server
        // process reads it.
        try (StubBackend backend = new StubBackend(new JSONObject().put("zonesFile", "src/test/resources/start-zones.json"))) {
            ServiceManager manager = ServiceManager.getInstance(app);
            // Passing backend.url sends the SDK's requests to the server process started above.
            manager.sendAuthenticationRequest(account.getString("packageName"), account.getString("apiKey"), account.getString("userName"), listener, backend.url);
            // startService reads the intent queued by sendAuthenticationRequest, so it has to
            // follow that call.
            ServiceController<BlueDotPointService> service = startService();

            // The start and the rule update arrive as separate callbacks, so both are awaited
            // before any assertion.
            await(() -> listener.started && listener.zones != null);
            assertTrue(manager.isBlueDotPointServiceRunning());
            // No foreground notification was configured, so this error is reported even though the
            // start itself succeeds.
            assertTrue(listener.hasError(BDError.ERROR_CODE_FOREGROUND_NOTIFICATION_NOT_SET));
            List<String> found = new ArrayList<>();
            for (ZoneInfo zone : manager.getZonesAndFences()) {
                for (FenceInfo fence : zone.getFences()) found.add(zone.getZoneId() + "/" + fence.getId());
                for (BeaconInfo beacon : zone.getBeacons()) found.add(zone.getZoneId() + "/" + beacon.getId() + "/" + beacon.getMacAddress());
            }
            // Sorted by natural string order, so the comparison does not depend on the order
            // getZonesAndFences returns.
            found.sort(null);
            assertEquals("[zone-desk/b-desk/02:00:00:00:00:01, zone-office/f-lobby]", found.toString());
            // Passes only if a ZoneInfo built from the upper-case id alone equals, and hashes
            // like, the one returned for zone-office.
            assertTrue(new HashSet<>(manager.getZonesAndFences()).contains(new ZoneInfo("ZONE-OFFICE")));
            assertEquals(manager.getInstallRef(), manager.getInstallRef());
            assertEquals("1.9.4", manager.getSdkVersion());

            // Taken while the service runs, so the executor check below is made on the instance
            // that served it.
            LocationEngine engine = LocationEngine.getInstance(app);
            manager.stopPointService();
            // Waits for the SDK's stop request, destroys the service as Android would, then waits
            // for onBlueDotPointServiceStop.
            stopByAndroid(service);
            assertFalse(manager.isBlueDotPointServiceRunning());
            assertTrue(engine.executor.isShutdown());
        }
    }

    @Test
    public void wrongApiKeyReportsAuthenticationErrorAndStops() throws Exception {
        // No overrides are given, so the server runs with server.json as it stands.
        try (StubBackend backend = new StubBackend(null)) {
            ServiceManager.getInstance(app).sendAuthenticationRequest(account.getString("packageName"), "wrong-key", account.getString("userName"), listener, backend.url);
            ServiceController<BlueDotPointService> service = startService();
            await(() -> listener.hasError(BDError.ERROR_CODE_AUTHENTICATION_ERROR));
            // After the authentication error the SDK asks for the stop itself; if it did not,
            // stopByAndroid would time out.
            stopByAndroid(service);
            // The error path never reports a successful start.
            assertFalse(listener.started);
        }
    }

    @Test
    public void missingLocationPermissionReportsErrorAndStops() throws Exception {
        // Coarse location stays granted from setUp; only the fine permission is missing.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No server process runs in this test, and the overload without a URL is used.
        ServiceManager.getInstance(app).sendAuthenticationRequest(account.getString("packageName"), account.getString("apiKey"), account.getString("userName"), listener);
        ServiceController<BlueDotPointService> service = startService();
        await(() -> listener.hasError(BDError.ERROR_CODE_LOCATION_SERVICE_PERMISSIONS));
        stopByAndroid(service);
    }

    /** Android's part of a start: the service ServiceManager asked for is created and started. */
    private ServiceController<BlueDotPointService> startService() {
        // getNextStartedService removes the intent from Robolectric's queue, so each start can be
        // taken only once.
        Intent intent = shadowOf(app).getNextStartedService();
        // create and then startCommand, with flags 0 and start id 1, run onCreate and
        // onStartCommand as Android would for a first start.
        return Robolectric.buildService(BlueDotPointService.class, intent).create().startCommand(0, 1);
    }

    /** The SDK asked Android to stop the service; Android destroys it and the app hears of it. */
    private void stopByAndroid(ServiceController<BlueDotPointService> service) throws Exception {
        // Returns non-null once the SDK has asked the context to stop the service.
        await(() -> shadowOf(app).getNextStoppedService() != null);
        // Android's destroy is simulated here; the stop callback is awaited only after it.
        service.destroy();
        await(() -> listener.stopped);
    }

    /**
     * Callbacks may arrive off the test thread, so the flags and zones are volatile. errors is a
     * CopyOnWriteArrayList, so hasError can iterate it while an error is being added.
     */
    static class Listener implements ServiceStatusListener {
        volatile boolean started, stopped;
        volatile List<ZoneInfo> zones;
        final List<BDError> errors = new CopyOnWriteArrayList<>();

        boolean hasError(int code) {
            for (BDError error : errors) if (error.getErrorCode() == code) return true;
            return false;
        }

        @Override public void onBlueDotPointServiceStartedSuccess() { started = true; }
        @Override public void onBlueDotPointServiceStop() { stopped = true; }
        @Override public void onBlueDotPointServiceError(BDError error) { errors.add(error); }
        /**
         * Keeps only the latest rule update; the field is null until the first one arrives.
         */
        @Override public void onRuleUpdate(List<ZoneInfo> zones) { this.zones = zones; }
    }
}
