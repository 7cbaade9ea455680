/*
 * Tests the engine's background work against a StubBackend under Robolectric: offline check-ins
 * that are stored and retried, rule paging and retries, periodic and push-driven rule downloads,
 * crash reports, session log files, registered app services, foreground mode, status listeners,
 * motion and simulated locations. Each test starts the engine with start(), which authenticates,
 * builds BlueDotPointService from the intent the SDK started and calls onStartCommand. The test
 * then steers the engine by sending locations to PointService through move(), switching the shadow
 * network with network(), and reading the backend's records directly or through rulesNear().
 * start() creates the backend only when a test has not already made one with its own settings.
 * tearDown destroys the service only while BlueDotPointService.isStarted is still true, because
 * some tests stop it themselves.
 */
package au.com.melmeren.point.net.engine;

import static au.com.melmeren.point.net.engine.StubBackend.await;
import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;

import au.com.melmeren.application.model.action.notification.CheckInNotification;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: offline and retry, paging, refresh and push sync, crash and session logs, registered services, modes, listeners, motion, simulation. */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {

    /**
     * cos(37.81°) × 111.32 km ≈ 87.96 km per degree of longitude here, so 2 × KM ≈ 0.0227° moves a
     * position about 2 km east.
     */
    static final double LAT = -37.8102, LON = 144.9601, KM = 1 / 87.96; // degrees of longitude per km at this latitude

    private Application app;
    private ServiceManager manager;
    /**
     * A listener's started flag stays true once set, so tests that start a second time pass in a
     * fresh listener; otherwise start() would stop waiting at once.
     */
    private final ServiceStartTest.Listener listener = new ServiceStartTest.Listener();
    private StubBackend backend;
    private ServiceController<BlueDotPointService> service;

    @Before
    public void setUp() throws Exception {
        StubBackend.resetSdk();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Gives the engine a last known position at LAT, LON, where the first rules page is
        // downloaded.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LAT, LON));
        manager = ServiceManager.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        // Tests that already stopped the service leave isStarted false, so the service is not
        // destroyed twice.
        if (BlueDotPointService.isStarted) service.destroy();
        if (backend != null) backend.close();
    }

    @Test
    public void offlineCheckInIsStoredAndSentByTheRetryJob() throws Exception {
        start(listener, false);
        network(false);
        // The check-in is built by hand and FencesCheckInTask is run directly while offline; it
        // must be stored in DatabaseStore and a job with id 3 scheduled.
        CheckInNotification checkIn = new CheckInNotification();
        checkIn.setCheckInNotificationId("offline-1");
        checkIn.setCreationDate(new java.util.Date());
        new FencesCheckInTask(app, checkIn).run();
        assertEquals(1, DatabaseStore.getInstance(app).getCheckins().size());
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(3);
        // The scheduled job carries requestType 3 in its extras, and that value picks the retry of
        // stored check-ins.
        assertEquals(3, job.getExtras().getInt("requestType"));

        network(true);
        // The test creates DataJobScheduler and calls onStartJob itself, passing job id 3 and the
        // scheduled extras in a JobParameters.
        Robolectric.buildService(DataJobScheduler.class).create().get()
                .onStartJob(new JobParameters(null, null, 3, job.getExtras(), null, null, 0, false, false, false, null, null, null));
        // Sent exactly once, and afterwards the database must hold no check-in.
        await(() -> backend.records("dispatch", "offline-1") == 1);
        assertTrue(DatabaseStore.getInstance(app).getCheckins().isEmpty());
    }

    @Test
    public void rulesFollowThePageAndAreRetriedWhenTheNetworkReturns() throws Exception {
        start(listener, false);
        // 2 km east is within 70 % of the 5 km page (3.5 km), so no download; 4 km is beyond it,
        // so a second download is made there.
        move(LON + 2 * KM);                                   // within 70 % of the 5 km page
        move(LON + 4 * KM);                                   // beyond: a page here
        // Also waits for ruleDownloadTask to clear, so the next move does not overlap an
        // unfinished download.
        await(() -> rulesNear(LAT, LON + 4 * KM) == 1 && LocationEngine.getInstance(app).ruleDownloadTask == null);
        assertEquals(2, backend.records("rules"));

        network(false);
        // 8 km is 4 km past the new page's centre, beyond 3.5 km, so a download is tried offline;
        // it must fail with ERROR_CODE_RULE_DOWNLOAD_ERROR and leave job 2 pending.
        move(LON + 8 * KM);
        await(() -> listener.hasError(BDError.ERROR_CODE_RULE_DOWNLOAD_ERROR));
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(2));
        network(true);
        // With the network back, a connectivity broadcast must lead to the download being retried
        // at 8 km.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> rulesNear(LAT, LON + 8 * KM) == 1);
    }

    @Test
    public void rulesAreDownloadedAgainAfterTheRefreshInterval() throws Exception {
        backend = new StubBackend(new JSONObject().put("refreshIntervalSeconds", 1));
        start(listener, false);
        // One second between downloads at a fixed place gives at least three rule requests there.
        await(() -> rulesNear(LAT, LON) >= 3);
    }

    @Test
    public void pushSyncDownloadsAtMostOnceAMinuteForCirclesMeetingThePage() throws Exception {
        start(listener, false);
        manager.notifyPushUpdate(push(LAT));                  // within a minute of the last download
        Field last = LocationEngine.class.getDeclaredField("lastDownloadTime");
        last.setAccessible(true);
        // Reflection moves lastDownloadTime 61 s into the past, just over the one-minute limit, so
        // the next push may download.
        last.setLong(LocationEngine.getInstance(app), System.currentTimeMillis() - 61000);
        // One degree of latitude is about 111 km from the page, so this circle does not meet it
        // and nothing is downloaded.
        manager.notifyPushUpdate(push(LAT + 1));              // far from the page
        Thread.sleep(500);
        assertEquals(1, backend.records("rules"));
        // Same circle as the first push, now past the one-minute limit: it meets the page and
        // causes exactly one more download.
        manager.notifyPushUpdate(push(LAT));
        await(() -> backend.records("rules") == 2);

        stop(listener);
        // Sent after stop, so the download count must stay at 2.
        manager.notifyPushUpdate(push(LAT));                  // not running: dropped
        Thread.sleep(500);
        assertEquals(2, backend.records("rules"));
    }

    @Test
    public void crashIsReportedOnceOrStoredAndSentAtTheNextStart() throws Exception {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> delegated = new CopyOnWriteArrayList<>();
        // Installs a recording handler for the SDK to pass crashes on to; the original handler is
        // restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> delegated.add(e));
        try {
            start(listener, false);
            network(false);
            crashInSdkCode();
            // Offline, the crash report is stored as one datalog instead of being sent.
            assertEquals(1, DatabaseStore.getInstance(app).getDatalogs().size());
            stop(listener);
            network(true);

            start(new ServiceStartTest.Listener(), false);     // sends the stored report; the handler is not installed again
            await(() -> backend.records("datalog", "NullPointerException") == 1);
            // Online now, so this crash is sent directly and not stored.
            crashInSdkCode();
            await(() -> backend.records("datalog", "NullPointerException") == 2);
            // The half-second wait shows no third datalog follows, so each crash was reported
            // once; both crashes also reach the recording handler.
            Thread.sleep(500);
            assertEquals(2, backend.records("datalog"));
            assertEquals(2, delegated.size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void sessionLogIsWrittenAndClosedAtStop() throws Exception {
        // Session logs are written to a bluelogs folder in external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), "bluelogs");
        // the stand-in's device configuration switches logging on, after the session's first line
        backend = new StubBackend(new JSONObject().put("configuration", new JSONObject().put("applicationLoggingEnabled", true).put("filteringEnabled", true)));
        start(listener, false);
        // Logging is switched on by the device configuration, so the test waits for the config
        // before stopping.
        await(() -> PointEngine.getInstance(app).getConfig().isLoggingEnabled());
        stop(listener);
        File[] logs = dir.listFiles();
        // One session gives one file, and it must end with the session-end line.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log, log.contains(",SDK_Session_End\n"));

        assertTrue(logs[0].delete());                         // closed: the next line opens a new file
        PointEngine.getInstance(app).getConfig().setLoggingEnabled(true);
        SessionLogger.logData("next", app, true, true);
        // The deleted file is not written again; one new file appears instead.
        assertEquals(1, dir.listFiles().length);
    }

    @Test
    public void registeredServiceStartsAndStopsWithTheEngine() throws Exception {
        manager.registerService(AppService.class);
        // String.class is not a Service, so it must be left out of the stored services.
        manager.registerService(String.class);                // not a service: ignored
        start(listener, false);
        // services(true) drains the shadow's queue of started services, so each call sees only
        // services started since the last one.
        assertTrue(services(true).contains(AppService.class.getName()));
        stop(listener);
        assertTrue(services(false).contains(AppService.class.getName()));
        // Only AppService is kept in SdkPreferences.
        assertEquals(1, SdkPreferences.getInstance(app).getServices().size());
    }

    @Test
    public void foregroundNotificationAndBackgroundMode() throws Exception {
        manager.setForegroundServiceNotification(-1, "Title", "Content", null, true);
        // Starting with background true must return START_STICKY and set the service to restart.
        assertEquals(Service.START_STICKY, start(listener, true));
        assertTrue(manager.isBlueDotPointServiceConfiguredToRestart());
        BlueDotPointService first = service.get();
        assertEquals("Title", "" + shadowOf(first).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
        assertFalse(listener.hasError(BDError.ERROR_CODE_FOREGROUND_NOTIFICATION_NOT_SET));
        stop(listener);
        // Stopping must leave foreground mode and remove the notification.
        assertTrue(shadowOf(first).isForegroundStopped() && shadowOf(first).getNotificationShouldRemoved());

        Notification own = new Notification.Builder(app, "sdk").setContentTitle("Own").build();
        manager.setForegroundServiceNotification(own, false); // O and later still run in the foreground
        ServiceStartTest.Listener second = new ServiceStartTest.Listener();
        // Without background mode, onStartCommand returns START_NOT_STICKY, yet the app's own
        // notification is still shown.
        assertEquals(Service.START_NOT_STICKY, start(second, false));
        assertFalse(manager.isBlueDotPointServiceConfiguredToRestart());
        first = service.get();
        assertEquals(own, shadowOf(first).getLastForegroundNotification());
        stop(second);
        assertTrue(shadowOf(first).isForegroundStopped());
    }

    @Test
    public void statusReachesTheFirstListenerAddedOnlyAndNotARemovedOne() throws Exception {
        // With no listener, start() waits for the manager to receive the
        // SERVICE_STARTED_SUCCESSFUL intent.
        start(null, false);
        ServiceStartTest.Listener second = new ServiceStartTest.Listener();
        manager.addBlueDotPointServiceStatusListener(listener);
        manager.addBlueDotPointServiceStatusListener(second);
        // Both listeners are added after the start, but only the first one added is told the
        // service started.
        assertTrue(listener.started);
        assertFalse(second.started);

        manager.removeBlueDotPointServiceStatusListener(listener);
        stop(second);
        // The removed listener must not hear of the stop, while stop(second) waits for the second
        // one to hear it.
        assertFalse(listener.stopped);
    }

    @Test
    public void noMotionStopsLocationUpdatesMotionResumesThemAndStarvingAsksAgain() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // A shadow accelerometer is added so the engine has a motion sensor to listen to.
        shadowOf(sensors).addSensor(accelerometer);
        start(listener, false);
        PointService points = PointService.getInstance(app);
        // PointService itself is the registered location listener, so its presence shows whether
        // updates run.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().contains(points));

        new MotionCheckTask(points).run();                    // no motion since LOW was entered
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().contains(points));

        // An acceleration of 12 on the z axis counts as motion, and location updates must be
        // registered again.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, 0, 12}).setTimestamp(1).build());
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().contains(points));

        Location old = fix(LAT, LON + 2 * KM);                // LOW, 1.5 km from the nearest fence, two minutes ago
        old.setTime(System.currentTimeMillis() - 120000);
        points.onLocationChanged(old);
        new MotionCheckTask(points).run();                    // starved longer than the sync delay: LOW is asked for again
        // The LOW request is made again, so the time recorded for LOW is the stale position's
        // timestamp.
        assertEquals(old.getTime(), points.getTimeInMode(SdkMode.LOW));
    }

    @Test
    public void fixesComeFromTheFeederOrARecordedSession() throws Exception {
        // The last known position is 10 km east; the first rules must come from the route instead.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LAT, LON + 10 * KM));
        // Turns on simulation, pointing the SDK at a feeder on the local host.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean("BDTestLocationSimulate", true).putString("BDTestLocationServerIP", "127.0.0.1").commit();
        File out = File.createTempFile("feeder", ".txt");
        out.deleteOnExit();
        // Runs LocationFeeder in a separate JVM from the stubs' compiled classes with route.json,
        // sending its output to a temp file.
        Process feeder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                new File(StubBackend.STUBS, "target/classes").getPath(), "au.com.melmeren.stubs.LocationFeeder",
                new File(StubBackend.STUBS, "route.json").getPath()).redirectErrorStream(true).redirectOutput(out).start();
        try {
            // The SDK is started only after the feeder has written output.
            await(() -> out.length() > 0);
            start(listener, false);
            await(() -> rulesNear(-37.81, 144.96) == 1);      // the route's first point is a new page

            stop(listener);
            // Simulation is off for the second run, so locations come from the recorded session
            // file instead.
            app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("BDTestLocationSimulate", false).commit();
            File dir = new File(Environment.getExternalStorageDirectory(), "bluetest");
            dir.mkdirs();
            // The session holds one row at -37.9, 144.96 with 8 m accuracy from gps.
            Files.write(new File(dir, "LocationSession.csv").toPath(), "time,lat,lon,accuracy,provider\n0,-37.9,144.96,8,gps\n".getBytes("UTF-8"));
            start(new ServiceStartTest.Listener(), false);
            move(LON);                                        // replaced by the recorded fix
            await(() -> rulesNear(-37.9, 144.96) == 1);
        } finally {
            // The feeder process is killed even when an assertion fails.
            feeder.destroy();
        }
    }

    /** The app starts the SDK against the stand-in, and Android creates and starts the service; returns onStartCommand's answer. */
    private int start(ServiceStartTest.Listener l, boolean background) throws Exception {
        // Tests that need their own backend settings create it before calling start(); otherwise
        // the default is made here.
        if (backend == null) backend = new StubBackend(null);
        JSONObject account = StubBackend.account();
        manager.sendAuthenticationRequest(account.getString("packageName"), account.getString("apiKey"), account.getString("userName"), l, background, backend.url);
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(BlueDotPointService.class, intent).create();
        // onStartCommand is called directly, not through the controller, so its return value can
        // be returned.
        int mode = service.get().onStartCommand(intent, 0, 1);
        await(() -> l != null ? l.started : manager.receivedIntent != null
                && BlueDotPointService.SERVICE_STARTED_SUCCESSFUL.equals(manager.receivedIntent.getAction()));
        return mode;
    }

    private void stop(ServiceStartTest.Listener l) throws Exception {
        manager.stopPointService();
        // The listener must not be null here: stop waits on its stopped flag.
        service.destroy();
        await(() -> l.stopped);
    }

    private List<String> services(boolean started) {
        List<String> names = new ArrayList<>();
        // Keeps pulling intents from the chosen queue until it is empty.
        for (Intent i; (i = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null; )
            names.add(i.getComponent().getClassName());
        return names;
    }

    private static void crashInSdkCode() throws InterruptedException {
        // A MotionCheckTask with no PointService throws a NullPointerException on its own thread,
        // reaching the uncaught-exception handler; join waits for that.
        Thread thread = new Thread(new MotionCheckTask(null));
        thread.start();
        thread.join();
    }

    private static Map<String, String> push(double lat) {
        // One circle at index 0 with radius 100, centred at lat and LON.
        Map<String, String> data = new HashMap<>();
        data.put("identifier", "io.bluedot");
        data.put("meanLat0", "" + lat);
        data.put("meanLon0", "" + LON);
        data.put("radius0", "100");
        return data;
    }

    private void move(double lon) {
        PointService.getInstance(app).onLocationChanged(fix(LAT, lon));
    }

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private void network(boolean on) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Counts rules records whose digest lies within 0.002° in both coordinates, about 222 m of
     * latitude and 176 m of longitude here.
     */
    private int rulesNear(double lat, double lon) {
        int n = 0;
        for (String line : backend.records) {
            if (!line.contains("\"kind\":\"rules\"")) continue;
            try {
                JSONObject digest = new JSONObject(line).getJSONObject("digest");
                if (Math.abs(digest.getDouble("lat") - lat) < 0.002 && Math.abs(digest.getDouble("lon") - lon) < 0.002) n++;
            } catch (org.json.JSONException e) {
                // A record that does not parse fails the test rather than being skipped.
                throw new AssertionError(e);
            }
        }
        return n;
    }

    /**
     * A minimal service with no binder, only there to be started and stopped with the engine.
     */
    public static class AppService extends Service {
        @Override public IBinder onBind(Intent intent) { return null; }
    }
}
