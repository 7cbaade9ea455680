/*
 * Tests the SDK's beacon check-in path under Robolectric, with a simulated Bluetooth adapter and
 * scanner. setUp resets the SDK, grants location permissions, declares Bluetooth LE support and
 * places the device, then start() authenticates against a StubBackend, builds BlueDotPointService
 * from the intent the SDK started and binds BlueDotBLEService through the shadow application.
 * sight() waits for a registered scan callback and feeds it a ScanResult with a chosen RSSI, while
 * idle() advances the main looper's clock so scan windows and cool-offs pass. The App listener
 * turns rule updates, errors, check-ins and check-outs into strings the tests compare, and
 * recorded() finds the notification the backend logged.
 */
package au.com.melmeren.point.beacon;

import static au.com.melmeren.point.net.engine.StubBackend.await;
import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: a beacon zone of stubs/zones.json near the device; Robolectric plays the Bluetooth adapter and scanner. */
@RunWith(RobolectricTestRunner.class)
public class BeaconCheckInTest {

    /**
     * Every ScanResult reports this device address, and the expected check-in string checks that
     * BeaconInfo.getMacAddress() returns it unchanged.
     */
    private static final String MAC = "02:00:00:00:00:01";

    private Application app;
    private BluetoothAdapter adapter;
    /**
     * JUnit builds a new test instance for each test method, so this listener's lists start empty
     * in every test.
     */
    private final App listener = new App();
    /**
     * Set by start(); it stays null in a test that never starts the SDK, which is why tearDown
     * checks it before destroying.
     */
    private ServiceController<BlueDotPointService> service;
    private ServiceController<BlueDotBLEService> bleService;

    @Before
    public void setUp() throws Exception {
        StubBackend.resetSdk();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Without this feature flag the package manager would not report Bluetooth LE support to
        // the SDK.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        StubBackend.placeDevice(app, -37.8130, 144.9581);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @After
    public void tearDown() {
        // The SDK is told to stop before the service controller is destroyed, so the stop runs
        // while the service still exists.
        ServiceManager.getInstance(app).stopPointService();
        if (service != null) service.destroy();
    }

    @Test
    public void nearBeaconChecksInAndMissedBeaconChecksOut() throws Exception {
        // The adapter is on before start(), so scanning can begin without the state-change
        // broadcast that the Bluetooth-off test has to send.
        shadowOf(adapter).setEnabled(true);
        try (StubBackend backend = new StubBackend(null)) {
            start(backend);
            sight(-90);   // about 23 m: Far, and the zone wants Near
            // A Far sighting must give no check-in, so it is proximity, not merely seeing the
            // beacon, that decides.
            assertEquals(0, listener.checkIns.size());
            sight(-65);   // about 2 m: Near
            // The expected text follows App.onCheckIntoBeacon: zone id, beacon id, device address,
            // zone data map and proximity, joined by spaces.
            assertEquals("[zone-desk b-desk " + MAC + " {desk=7} Near]", listener.checkIns.toString());
            // Blocks until the backend has logged a checkIn dispatch whose line contains the zone
            // id.
            JSONObject checkIn = recorded(backend, "checkIn", "zone-desk");
            assertEquals("zone-desk b-desk", checkIn.getString("zoneId") + " " + checkIn.getString("beaconId"));

            // more than five scan cycles (1 s scan, 10 s cool-off) without the beacon
            for (int cycle = 0; cycle < 7 && listener.checkOuts.isEmpty(); cycle++) idle(11);
            // The loop above allows at most 7 rounds of 11 s (77 s of looper time) and stops as
            // soon as a check-out is recorded.
            assertEquals("[zone-desk b-desk {desk=7}]", listener.checkOuts.toString());
            // The check-out dispatch must carry the same checkInNotificationId as the check-in;
            // recorded() looks it up by that id.
            assertEquals(checkIn.getString("checkInNotificationId"), recorded(backend, "checkOut", checkIn.getString("checkInNotificationId")).getString("checkInNotificationId"));
        }
    }

    @Test
    public void beaconInRangeChecksInAfterARulesReload() throws Exception {
        shadowOf(adapter).setEnabled(true);
        // The backend's answer sets a refresh interval of one second, so rules are downloaded
        // again and again during the test.
        try (StubBackend backend = new StubBackend(new JSONObject().put("refreshIntervalSeconds", 1))) {
            start(backend);
            sight(-90);   // in range, but Far
            // Three recorded rule requests mean at least two downloads came after the first, so
            // the Near sighting lands after a reload and must still check in.
            await(() -> backend.records("rules") >= 3);
            sight(-65);
            assertEquals("[zone-desk b-desk " + MAC + " {desk=7} Near]", listener.checkIns.toString());
        }
    }

    @Test
    public void bluetoothOffReportsBluetoothNotEnabledAndScansWhenOn() throws Exception {
        // The adapter is off at start, so the SDK has to report ERROR_CODE_BLUETOOTH_NOT_ENABLED
        // to the status listener.
        shadowOf(adapter).setEnabled(false);
        try (StubBackend backend = new StubBackend(null)) {
            start(backend);
            await(() -> listener.hasError(BDError.ERROR_CODE_BLUETOOTH_NOT_ENABLED));
            shadowOf(adapter).setEnabled(true);
            // The test sends the adapter state change itself, with EXTRA_STATE set to STATE_ON,
            // after turning the shadow adapter on.
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            // Runs the broadcast delivery and any work it posted on the main looper before the
            // scanner is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one callback: turning Bluetooth on must start one scan, not add a second
            // one.
            assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
            // the scan ends with the service
            bleService.destroy();
            // Destroying the BLE service must leave no scan callback registered.
            assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        }
    }

    /** The app starts the SDK; Android starts its service and binds BlueDotBLEService for it. */
    private void start(StubBackend backend) throws Exception {
        JSONObject account = StubBackend.account();
        // The BLE service is created before authentication, so its binder exists when the SDK asks
        // to bind it.
        bleService = Robolectric.buildService(BlueDotBLEService.class).create();
        // Maps binds to BlueDotBLEService onto this instance's binder; without it the shadow
        // application would not connect the SDK to the service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BlueDotBLEService.class), bleService.get().onBind(null));
        ServiceManager manager = ServiceManager.getInstance(app);
        // Subscribing before authentication lets the first rule update and check-ins reach the
        // listener.
        manager.subscribeForApplicationNotification(listener);
        manager.sendAuthenticationRequest(account.getString("packageName"), account.getString("apiKey"), account.getString("userName"), listener, backend.url);
        // The SDK only asks Android to start its service; the test takes that intent and creates
        // and starts the service itself, with flags 0 and start id 1.
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(BlueDotPointService.class, intent).create().startCommand(0, 1);
        // sight() needs both the rules and the bound BLE service, so start() waits for the first
        // rule update and for a bound connection.
        await(() -> listener.zones != null && !shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /** One scan window in which the beacon is seen with this RSSI. */
    private void sight(int rssi) throws Exception {
        // Advances at most 12 s, one second at a time, until a scan callback is registered; 12 s
        // is more than one 1 s scan plus a 10 s cool-off.
        for (int second = 0; second < 12 && shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(); second++) idle(1);
        // The scan record is null and the timestamp 0, so only the device and the RSSI carry
        // information.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(MAC), null, rssi, 0L);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) callback.onScanResult(1, result);
        // One more second lets the SDK handle the result and the scan window close.
        idle(1);
    }

    private static void idle(int seconds) {
        // Moves the main looper's simulated clock forward and runs whatever work is due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The notification of that type in a dispatch the stand-in recorded whose line holds the text. */
    private static JSONObject recorded(StubBackend backend, String type, String text) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        String[] found = new String[1];
        await(() -> {
            // Matches the type as JSON text, as in "type":"checkIn", and keeps the last matching
            // line, not the first.
            for (String line : backend.records) if (line.contains("\"type\":\"" + type + "\"") && line.contains(text)) found[0] = line;
            return found[0] != null;
        });
        // Returns the first entry of the digest's notifications array in the matched line.
        return new JSONObject(found[0]).getJSONObject("digest").getJSONArray("notifications").getJSONObject(0);
    }

    static class App implements ServiceStatusListener, ApplicationNotificationListener {
        /**
         * Volatile because an SDK thread may write it while await() polls it from the test thread.
         */
        volatile List<ZoneInfo> zones;
        /**
         * Copy-on-write lists let SDK threads append while the test thread reads or prints them.
         */
        final List<BDError> errors = new CopyOnWriteArrayList<>();
        final List<String> checkIns = new CopyOnWriteArrayList<>();
        final List<String> checkOuts = new CopyOnWriteArrayList<>();

        boolean hasError(int code) {
            for (BDError error : errors) if (error.getErrorCode() == code) return true;
            return false;
        }

        @Override public void onBlueDotPointServiceStartedSuccess() { }
        @Override public void onBlueDotPointServiceStop() { }
        @Override public void onBlueDotPointServiceError(BDError error) { errors.add(error); }
        @Override public void onRuleUpdate(List<ZoneInfo> zones) { this.zones = zones; }
        /**
         * Fence callbacks are ignored; only beacon events matter here.
         */
        @Override public void onCheckIntoFence(FenceInfo fence, ZoneInfo zone, LocationInfo location, Map<String, String> data, boolean checkOut) { }
        @Override public void onCheckedOutFromFence(FenceInfo fence, ZoneInfo zone, int minutes, Map<String, String> data) { }
        @Override public void onCheckIntoBeacon(BeaconInfo beacon, ZoneInfo zone, LocationInfo location, Proximity proximity, Map<String, String> data, boolean checkOut) {
            checkIns.add(zone.getZoneId() + " " + beacon.getId() + " " + beacon.getMacAddress() + " " + data + " " + proximity);
        }
        @Override public void onCheckedOutFromBeacon(BeaconInfo beacon, ZoneInfo zone, int minutes, Map<String, String> data) {
            checkOuts.add(zone.getZoneId() + " " + beacon.getId() + " " + data);
        }
    }
}
