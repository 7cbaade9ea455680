/*
 * Runs one shared location engine that switches between a high-accuracy mode and a low-power mode,
 * and passes each accepted fix to the accuracy filter, CheckinBuilder, LocationSpeedTracker and
 * the engine's PointListeners. Fixes come from the platform LocationManager, or from a simulated
 * locator when test simulation is enabled in preferences. If a recorded session exists, it
 * replaces each incoming fix by the time elapsed since construction. Motion detection and a
 * recurring MotionCheckTask run alongside each mode, and onMotion reapplies the saved mode after
 * tracking has been stopped. Beacons go to the bound BLE service, or are queued while none is
 * held; destroy unregisters the receivers, stops the scheduler and clears the singleton.
 */
package au.com.melmeren.point.net.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.application.model.beacon.BeaconDetection;
import au.com.melmeren.point.beacon.BeaconDiscoveryListener;
import au.com.melmeren.point.beacon.BeaconListener;
import au.com.melmeren.point.beacon.BlueDotBLEService;
import au.com.melmeren.point.net.engine.filter.AccuracyFilter;
import au.com.melmeren.point.net.engine.filter.FixQuality;
import au.com.melmeren.point.net.engine.filter.LocationFilter;
import au.com.melmeren.point.net.engine.filter.TrackedLocation;
import au.com.melmeren.point.net.engine.simulation.SessionLocationPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class PointService implements LocationListener, BeaconListener, MotionListener, ResponseListener {

    private static final String TAG = PointService.class.getSimpleName();

    /**
     * Holds at most one entry: the mode just entered, mapped to lastLocationTime at that moment.
     * It is cleared whenever tracking stops.
     */
    private Map<SdkMode, Long> lastModeTimes;

    /**
     * Fix time of the latest location received in each mode, written in onLocationChanged.
     */
    Map<SdkMode, Long> modeTimestamps;

    /**
     * Set only when test location simulation is enabled, and then locationManager stays unset, so
     * only one of the two is the fix source.
     */
    private au.com.melmeren.point.net.engine.simulation.LocationEngine networkLocator;

    Context context;

    private LocationManager locationManager;

    private LocationFilter pointSink;

    /**
     * Non-null only when a recorded session exists; its locations replace real fixes, chosen by
     * milliseconds since startTime.
     */
    private SessionLocationPlayer locationFilter;

    /**
     * Wall-clock milliseconds at construction, set only together with locationFilter.
     */
    private long startTime;

    private ScheduledThreadPoolExecutor scheduler;

    private MotionDetector motionDetector;

    /**
     * Prevents starting the motion detector twice; stopDetectingMotion resets it.
     */
    private boolean motionDetecting;

    /**
     * -1 from each detector start until onMotion records the wall-clock time of the next report.
     */
    long lastMotionTime;

    /**
     * Fix time of the last location not classed as HighAccuracyBounce. It is also the clock
     * against which mode dwell time is measured.
     */
    long lastLocationTime;

    ModeState modeState;

    /**
     * True while updates are requested in the current mode. stopLocationTracking clears it, and
     * onMotion reapplies the mode only while it is false.
     */
    boolean modeActive;

    private RunnableScheduledFuture<?> periodicTask;

    BlueDotBLEService bleService;

    private BeaconDiscoveryListener beaconCallback;

    /**
     * Beacons added while no BLE service is held; created on the first such beacon, so null until
     * then.
     */
    ArrayList<Beacon> pendingBeacons;

    private static PointService instance;

    private PointService.DeviceIdleReceiver idleReceiver;

    /**
     * Set by destroy and never cleared on this object.
     */
    private boolean stopped;

    private ServiceConnection serviceConnection;
    private BroadcastReceiver batteryReceiver;

    private PointService(Context context) {

        this.serviceConnection = new PointServiceConnection(this);
        this.batteryReceiver = new BatteryLevelReceiver(this);
        this.idleReceiver = new PointService.DeviceIdleReceiver(this);
        this.lastMotionTime = -1L;
        this.modeActive = false;
        this.scheduler = new ScheduledThreadPoolExecutor(7);
        this.lastModeTimes = new HashMap<>();
        this.modeTimestamps = new HashMap<>();
        this.locationFilter = null;
        this.context = context;
        // Simulation replaces the LocationManager entirely; the locator reports back to this
        // object as its listener.
        if (SdkPreferences.getInstance(this.context).isTestLocationSimulate()) {
            this.networkLocator = new au.com.melmeren.point.net.engine.simulation.LocationEngine(this.context, this);
            this.networkLocator.setHost(SdkPreferences.getInstance(this.context).getTestLocationServerIp());

        } else {
            this.locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);

        }

        // The session is checked once, at construction; startTime is taken here so that session
        // playback starts at offset 0.
        if(SessionLocationPlayer.hasRecordedSession()) {
            this.startTime = System.currentTimeMillis();
            this.locationFilter = new SessionLocationPlayer();
        }

        this.modeState = new ModeState();
        // Starting in NONE means the first enableHighMode or enableLowMode call always passes its
        // mode check and requests updates.
        this.modeState.setMode(SdkMode.NONE);

        this.motionDetector = MotionDetector.getInstance(this.context);

        // destroy unregisters this receiver, so destroy must run before the context goes away.
        this.context.registerReceiver(this.batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        this.pointSink = new AccuracyFilter();

        // Device idle broadcasts exist from API 23; destroy applies the same check when
        // unregistering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            this.context.registerReceiver(this.idleReceiver, intentFilter);
        }

    }

    /**
     * Requests a binding on API 18 or later while no BLE service is held; serviceConnection
     * receives the result.
     */
    void bindBleService(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (this.bleService == null) {
                this.context.bindService(new Intent(this.context, BlueDotBLEService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Creates the singleton with the first caller's context; later contexts are ignored until
     * destroy clears the instance.
     */
    protected static PointService getInstance(Context context) {
        if (instance == null) {
            instance = new PointService(context);
        }
        return instance;
    }

    /**
     * Because the initial mode is NONE, the first call on a new instance always starts low-power
     * tracking.
     */
    void start() {
        enableLowMode();
    }

    boolean isStopped() {
        return stopped;
    }

    protected void destroy()
    {
        // Set first, so code that checks isStopped sees the shutdown before the teardown finishes.
        this.stopped = true;
        this.stopLocationTracking();
        // BLE teardown runs only when the engine reports BLE support, and unbinding only when a
        // service was actually held.
        if(PointEngine.getInstance(this.context).isBleSupported()) {
            this.stopBeaconDiscovery();
            if (bleService != null) {
                context.unbindService(this.serviceConnection);
            }
        }
        this.context.unregisterReceiver(this.batteryReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.context.unregisterReceiver(this.idleReceiver);
        }
        // shutdownNow also drops the periodic MotionCheckTask along with any other queued work.
        this.scheduler.shutdownNow();
        instance = null;
    }

    /**
     * Leaves modeState unchanged, so applyCurrentMode can later restart the same mode. With
     * lastModeTimes cleared, timeSinceLastMode returns -1, so requestMode ignores requests until a
     * mode is applied again.
     */
    void stopLocationTracking() {
        SessionLogger.logData("PS stopLocationTracking()", this.context, true, true);
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this);
        }

        if(this.networkLocator != null) {
            this.networkLocator.stop();
        }

        this.lastModeTimes.clear();
        this.modeActive = false;
        this.stopDetectingMotion();
        this.cancelPeriodicTask();
    }

    @Override
    public void onLocationChanged(Location location) {
        // With a recorded session, the real fix is discarded and replaced by the session's
        // location at the elapsed offset; a null result drops the update.
        if(locationFilter != null) location = (Location) locationFilter.getLocation(this.elapsedSinceStart());
        if(location != null) {
            modeTimestamps.put(modeState.getMode(), location.getTime());
            TrackedLocation locationPoint = new TrackedLocation(location);
            // Points go to the accuracy filter only in HIGH mode and only when the config enables
            // point recording.
            if (this.shouldRecordPoints() && this.modeState.isMode(SdkMode.HIGH)) {
                pointSink.accept(locationPoint);
            }
            // One CSV line: latitude and longitude to 6 decimals, accuracy to 2, provider,
            // quality, debug label, then speed and bearing to 2 decimals, each left blank when the
            // fix lacks it.
            String message = "SDK_Location_Update,"
                    + String.format(Locale.US, "%.6f,%.6f,%.2f,", location.getLatitude(), location.getLongitude(), location.getAccuracy()) + location.getProvider
                    () + "," + locationPoint.getQuality() + ", " + (locationPoint.getDebugLabel() == null?"":locationPoint.getDebugLabel()) + "," + (location
                    .hasSpeed()?String.format(Locale.US, "%.2f", location.getSpeed()):"") + "," + (
                    location.hasBearing()?String.format(Locale.US, "%.2f", location.getBearing()):"");
            SessionLogger.logData(message, this.context, true, true);
            // Bounce fixes are logged but not delivered, and they do not advance lastLocationTime.
            if (locationPoint.getQuality() != FixQuality.HighAccuracyBounce) {
                this.lastLocationTime = location.getTime();
                CopyOnWriteArrayList<PointListener> listeners = PointEngine.getInstance(this.context).getListeners();
                CheckinBuilder.getInstance(context).setLocation(location);
                LocationSpeedTracker.getInstance().recordLocation(location);
                // Iterates a snapshot of the copy-on-write list, so listeners added or removed
                // during dispatch do not disturb this loop.
                Iterator<PointListener> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    PointListener listener = iterator.next();
                    listener.onLocationChanged(location);
                }
            }
        }
    }

    /**
     * Called only when locationFilter is set, which is exactly when startTime was set.
     */
    private long elapsedSinceStart() {
        return System.currentTimeMillis() - this.startTime;
    }

    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    public void onProviderEnabled(String s) {
    }

    public void onProviderDisabled(String s) {
    }

    /**
     * Does nothing if already in HIGH. Otherwise it stops the current request, motion detector and
     * periodic task before starting the HIGH ones, so only one request is active.
     */
    void enableHighMode() {
        if (!this.modeState.isMode(SdkMode.HIGH)) {
            SessionLogger.logData("SDK_Mode_High", this.context, true, true);
            this.stopLocationTracking();
            if (this.locationManager != null) {
                Criteria criteria;
                criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
                criteria.setBearingRequired(true);
                criteria.setSpeedRequired(true);
                criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
                // 1 s interval, no minimum distance, delivered on the main looper, so
                // onLocationChanged runs on the main thread.
                this.locationManager.requestLocationUpdates(1000L, 0.0F, criteria, this, context.getMainLooper());
            } else if (this.networkLocator != null){
                this.networkLocator.start(LocationManager.GPS_PROVIDER);
            }

            this.modeState.setMode(SdkMode.HIGH);
            this.lastModeTimes.clear();
            // The entry time is the last fix time, not the wall clock; requestMode's cooldown is
            // counted in fix time from here.
            this.lastModeTimes.put(SdkMode.HIGH, this.lastLocationTime);
            this.modeActive = true;
            this.startPeriodicTask();
            this.startDetectingMotion();
        }
    }

    void enableLowMode() {
        if (!this.modeState.isMode(SdkMode.LOW)) {
            SessionLogger.logData("SDK_Mode_Low", this.context, true, true);
            this.stopLocationTracking();
            if (this.locationManager != null) {
                Criteria criteria;
                criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                // 10 s interval and 20 m minimum distance, both of which are looser than HIGH.
                this.locationManager.requestLocationUpdates(10000L, 20.0F, criteria, this, context.getMainLooper());
            } else if (this.networkLocator != null){
                this.networkLocator.start(LocationManager.NETWORK_PROVIDER);
            }

            this.modeState.setMode(SdkMode.LOW);
            this.lastModeTimes.clear();
            this.lastModeTimes.put(SdkMode.LOW, this.lastLocationTime);
            this.modeActive = true;
            this.startPeriodicTask();
            this.startDetectingMotion();
        }
    }

    final void startDetectingMotion() {
        // Starts only when the detector is enabled and not already running; lastMotionTime is
        // reset so that a later value means motion since this start.
        if (this.motionDetector.isEnabled() && !this.motionDetecting) {
            SessionLogger.logData("PS startDetectingMotion()", this.context, false, true);
            if(this.motionDetector != null) {
                this.lastMotionTime = -1L;
                this.motionDetector.start(this);
                this.motionDetecting = true;
            }

        }
    }

    /**
     * Restarting cancels any previous future so only one MotionCheckTask runs. The first run comes
     * 30 s after this call.
     */
    private void startPeriodicTask() {
        if(periodicTask == null) {
            periodicTask = (RunnableScheduledFuture)scheduler.scheduleAtFixedRate(new MotionCheckTask(this),
                    30000L, 30000L, TimeUnit.MILLISECONDS);
        } else {
            periodicTask.cancel(true);
            scheduler.remove(periodicTask);
            periodicTask = (RunnableScheduledFuture)scheduler.scheduleAtFixedRate(new MotionCheckTask(this),30000L, 30000L, TimeUnit.MILLISECONDS);
        }
    }

    private void stopDetectingMotion()
    {
        if (this.motionDetector != null) {
            this.motionDetector.stop();
        }

        this.motionDetecting = false;
    }

    /**
     * periodicTask stays non-null, so the next startPeriodicTask takes the cancel-and-reschedule
     * branch on this already cancelled future.
     */
    private void cancelPeriodicTask() {
        if (this.periodicTask != null) {
            this.periodicTask.cancel(true);
            this.scheduler.remove(this.periodicTask);
        }
    }

    @Override
    public void onMotion(float dif) {
        SessionLogger.logData("PS onMotionDetected() aM=" + String.format("%.2f", dif), this.context, true, true);
        this.stopDetectingMotion();
        this.lastMotionTime = System.currentTimeMillis();
        if (!this.modeActive) {
            this.applyCurrentMode();
            if(PointEngine.getInstance(this.context).isBleSupported()) {
                this.resumeBeaconDiscovery();
            }
        }
    }

    /**
     * Restarts the saved mode without checking or stopping current tracking, so callers stop
     * tracking first or, like onMotion, call it only when modeActive is false. In NONE mode no
     * case matches and nothing happens.
     */
    void applyCurrentMode() {
        Criteria criteria;
        switch(modeState.getMode()) {
            case HIGH:
                SessionLogger.logData("SDK_Mode_High", context, true, true);
                if (locationManager != null) {
                    criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
                    criteria.setBearingRequired(true);
                    criteria.setSpeedRequired(true);
                    criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
                    locationManager.requestLocationUpdates(1000L, 0.0F, criteria, this, context.getMainLooper());
                } else if (networkLocator != null) {
                    networkLocator.start(LocationManager.GPS_PROVIDER);
                }
                lastModeTimes.clear();
                lastModeTimes.put(SdkMode.HIGH, lastLocationTime);
                modeActive = true;
                startPeriodicTask();
                startDetectingMotion();
                break;

            case LOW:
                SessionLogger.logData("SDK_Mode_Low", context, true, true);
                if (locationManager != null) {
                    criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    criteria.setPowerRequirement(Criteria.POWER_LOW);
                    locationManager.requestLocationUpdates(10000L, 20.0F, criteria, this, context.getMainLooper());
                } else if (networkLocator != null) {
                    networkLocator.start(LocationManager.NETWORK_PROVIDER);
                }

                lastModeTimes.clear();
                lastModeTimes.put(SdkMode.LOW, lastLocationTime);
                modeActive = true;
                startPeriodicTask();
                startDetectingMotion();
                break;
        }
    }

    /**
     * With a bound service, each added beacon also re-announces discovery as active; otherwise the
     * beacon waits in pendingBeacons.
     */
    void addBeacon(Beacon beacon) {
        if(this.bleService != null) {
            this.bleService.addBeacon(beacon);
            if(beaconCallback != null) beaconCallback.onDiscoveryActive();
        } else {
            if(this.pendingBeacons == null) {
                this.pendingBeacons = new ArrayList<>();
            }

            this.pendingBeacons.add(beacon);
        }
    }

    void stopBeaconDiscovery() {
        if(this.bleService != null) {
            this.bleService.stopDiscovery();
            if(beaconCallback != null) beaconCallback.onDiscoveryStopped();
        }

    }

    void resumeBeaconDiscovery() {

        if(this.bleService != null) {
            this.bleService.resumeDiscovery();
            if(beaconCallback != null) beaconCallback.onDiscoveryActive();
        }

    }

    @Override
    public void notifyRegionsEntered(Collection<BeaconDetection> regions, Location location) {
        CopyOnWriteArrayList<BeaconListener> listeners = PointEngine.getInstance(context).getBeaconListeners();
        if(location == null && locationManager != null) location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if(location != null) {
            Iterator<BeaconListener> iterator = listeners.iterator();

            while(iterator.hasNext()) {
                BeaconListener listener = iterator.next();
                listener.notifyRegionsEntered(regions, location);
            }
        }

    }

    @Override
    public void notifyRegionsExited(Collection<BeaconDetection> regions, Location location) {
        CopyOnWriteArrayList<BeaconListener> listeners = PointEngine.getInstance(context).getBeaconListeners();
        if(location == null && locationManager != null) location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        Iterator<BeaconListener> iterator = listeners.iterator();

        while(iterator.hasNext()) {
            BeaconListener listener = iterator.next();
            listener.notifyRegionsExited(regions, location);
        }

    }

    /**
     * Returns the fix time recorded when the mode was entered, not a duration; -1 when the mode is
     * not the current one or tracking has stopped.
     */
    public long getTimeInMode(SdkMode mode) {
        return this.lastModeTimes.containsKey(mode)?this.lastModeTimes.get(mode):-1L;
    }

    public boolean isInMode(SdkMode mode) {
        return this.modeState.isMode(mode);
    }

    private boolean shouldRecordPoints() {
        return PointEngine.getInstance(this.context).getConfig().isPointRecordingEnabled();
    }

    /**
     * True in simulation mode, or with a real LocationManager while a recorded session is playing;
     * false for a LocationManager alone.
     */
    final boolean hasActiveLocationSource()
    {
        boolean result = false;
        if(locationManager == null && networkLocator != null) {
            result = true;
        } else if(locationManager != null && locationFilter != null) {
            result = true;
        }

        return result;
    }

    @Override
    public void requestMode(SdkMode mode) {
        if (mode.equals(modeState.getMode())) {
            return;
        }
        if (timeSinceLastMode() < 5000) {
            return;
        }
        switch (mode) {
            case HIGH:
                enableHighMode();
                break;
            case LOW:
                enableLowMode();
                break;
        }

    }

    /**
     * Measures fix time, not wall time, since mode entry, so it only grows as non-bounce fixes
     * arrive.
     */
    private long timeSinceLastMode() {
        long result = -1L;
        if (this.lastModeTimes.containsKey(this.modeState.getMode())) {
            result = this.lastLocationTime - this.lastModeTimes.get(this.modeState.getMode());
        }
        return result;
    }

    @Override
    public void onBeaconFound(Beacon beacon) {
        if (PointEngine.getInstance(context).isBleSupported()) addBeacon(beacon);
    }

    /**
     * Stops updates but keeps the mode, then waits for motion; onMotion then sees modeActive false
     * and reapplies the mode.
     */
    void handleNoMotion() {
        stopLocationTracking();
        startDetectingMotion();
    }

    void scheduleMotionCheck() {
        startDetectingMotion();
    }

    /**
     * Reissues the current mode's location request from scratch.
     */
    void handleStarving() {
        stopLocationTracking();
        applyCurrentMode();
    }

    /**
     * Only logs the device idle state on each broadcast; tracking is not changed.
     */
    static class DeviceIdleReceiver extends BroadcastReceiver {
        final PointService pointService;

        DeviceIdleReceiver(PointService pointService) {
            this.pointService = pointService;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            SessionLogger.logData("SDK_Device_Idle_Mode," + powerManager.isDeviceIdleMode(), pointService.context, true, true);
        }
    }
}
