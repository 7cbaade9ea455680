/*
 * Turns location updates into paged rule downloads and power-mode decisions. Each fix is checked
 * against the current page circle: leaving 70% of its radius triggers a download around the new
 * point. The fix is also sent to GeoRuleEngine for a distance that selects HIGH or LOW mode for
 * every listener. Downloads run on a shared scheduled pool, one at a time, each guarded by a
 * two-minute timeout. The rule callbacks then apply fences, install the returned page, schedule
 * periodic refreshes and enable retries. Remote sync messages can force an early download, limited
 * to one per minute. The engine is a lazily created singleton until stop clears it.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.rules.model.ruleset.RuleBeacon;
import au.com.melmeren.rules.model.ruleset.RuleSet;
import au.com.melmeren.network.api.rule.response.RuleResponse;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.point.BDNetworkError;
import au.com.melmeren.point.RuleDownloadError;
import au.com.melmeren.point.net.engine.model.LocationPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class PageEngine
         implements RuleCallback, LocationCallback {

    /**
     * Last processed fix. It is read before being overwritten, so one update can see whether the
     * previous fix came from the network provider.
     */
    private LocationPoint lastLocation = null;
    /**
     * Fix at which beacon distances were last computed. Movement is measured from here.
     */
    private LocationPoint sentPage = null;
    /**
     * Distance returned by GeoRuleEngine for the last fix. -1 means unknown, which gives LOW mode
     * and an unlimited refresh interval.
     */
    private double currentDistance = -1;
    private static PageEngine instance;
    private CopyOnWriteArrayList<EngineListener> listeners;

    /**
     * Starts true with no circle, so the first fix always reloads a page. A failure or a
     * non-circle page turns paging off.
     */
    private boolean circleActive = true;
    /**
     * Centre of the last page request. Scheduled refreshes, retries and sync downloads reuse it.
     */
    private LocationPoint currentPage = null;
    private Circle activeCircle = null;
    private boolean lastRuleDownloadFailed = false;
    private FenceSetChangeTracker fenceSetChangeTracker;
    private Context appContext;
    /**
     * Pending periodic refresh. It is cancelled, but not cleared, when a download starts.
     */
    private RunnableScheduledFuture<?> scheduledRuleDownload;
    private RunnableScheduledFuture<?> timeoutFuture;
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(7);
    /**
     * Cleared on the first successful rule set, so SERVICE_STARTED_SUCCESSFUL is broadcast once
     * per engine instance.
     */
    private boolean awaitingFirstStart = false;
    private final int ruleLimit;
    NetworkTask ruleDownloadTask;
    private Runnable timeoutTask;
    GeoRuleEngine geoRuleEngine = null;
    private long lastDownloadTime = 0;
    /**
     * One minute. A sync message is ignored unless more time than this has passed since
     * lastDownloadTime.
     */
    private final long minSyncIntervalMillis = 60000;

    private PageEngine(Context context) {
        this.timeoutTask = new TimeoutRunnable(this);
        geoRuleEngine = GeoRuleEngine.getInstance(context);
        listeners = new CopyOnWriteArrayList<EngineListener>();
        fenceSetChangeTracker = FenceSetChangeTracker.getInstance(context);
        awaitingFirstStart = true;

        // Without a context, appContext stays null and the rule limit falls back to 500. Downloads
        // and the engine's storage steps then return early.
        if (context != null){
            appContext = context.getApplicationContext();
            ConfigStore configStore = ConfigStore.getInstance(context);
            ruleLimit = configStore.getRuleLimit();
        } else {
            ruleLimit = 500;
        }

    }

    /**
     * Seeds the engine before callbacks arrive. The passive provider's last fix is used only if it
     * is newer than the stored point; otherwise the stored point is replayed. After that, the
     * engine registers with ControlEngine for live updates. Without a LocationManager, only an
     * error is reported.
     */
    void startLocationUpdates(){

        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null){
            ConfigStore configStore = ConfigStore.getInstance(appContext);
            Location lastLocationFromLocationService =
                    locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

            LocationPoint storedLocationPoint = configStore.getStoredLocation();
            if (lastLocationFromLocationService != null) {
                if (lastLocationFromLocationService.getTime() > storedLocationPoint.getTime() ){
                    onLocationChanged(lastLocationFromLocationService);
                } else {
                    onLocationUpdate(storedLocationPoint);
                }
            } else {
                onLocationUpdate(storedLocationPoint);
            }

            ControlEngine controlEngine = ControlEngine.getInstance(appContext);
            controlEngine.registerLocationCallback(this);

        } else {
            ControlEngine controlEngine = ControlEngine.getInstance(appContext);
            controlEngine.reportError(new BDNetworkError("Unable to start location engine Error#9906", true));
        }

    }

    /**
     * Built from the first caller's context. Later contexts are ignored until stop clears the
     * instance.
     */
    protected static PageEngine getInstance(Context context) {
        if (instance == null) {
            instance = new PageEngine(context);
        }
        return instance;
    }

    protected void addListener(EngineListener listener) {
        listeners.add(listener);
    }

    protected void stop() {
        if (appContext != null) {
            ControlEngine controlEngine = ControlEngine.getInstance(this.appContext);
            controlEngine.unregisterLocationCallback(this);
            cancelScheduledDownload();
        }
        // The pool and its pending timeout end with this engine.
        executor.shutdownNow();
        // The next getInstance builds a new engine with a fresh executor.
        instance = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationPoint locationPoint = new LocationPoint(location);
        onLocationUpdate(locationPoint);
    }

    /**
     * Runs the full per-fix pipeline: page reload, geofence or distance-based mode for every
     * listener, then beacon refresh when beacon rules exist. Listeners get the mode on every fix,
     * even when it has not changed.
     */
    void onLocationUpdate(LocationPoint locationPoint) {

        boolean reloadPage = shouldReloadPage(locationPoint);

        // A reload moves currentPage, lastLocation and sentPage to this fix and persists it. The
        // beacon check below then measures zero distance from sentPage.
        if (reloadPage) {
            Logger.log("PE oLC(): reloadPage()=" + reloadPage, this.appContext, true, true);
            currentPage = locationPoint;
            lastLocation = locationPoint;
            sentPage = locationPoint;
            startRuleDownload(currentPage, DownloadReason.PAGING);
            if (this.appContext != null) {
                ConfigStore configStore = ConfigStore.getInstance(this.appContext);
                configStore.storeLocation(currentPage);
            }

        }

        String logString = "PE oLC(): ";

        SdkMode updatedSdkMode = SdkMode.LOW;
        GeofenceChecker geofenceChecker = GeofenceChecker.getInstance(appContext);
        boolean insideGeofence = geofenceChecker.isInsideGeofence(locationPoint);
        boolean fencesChanged = fenceSetChangeTracker.isFencesSetChangeTimestampExpired(locationPoint.getTime());
        // Uses the previous fix, so a single network-provider fix, either before or now, marks the
        // update as network-based.
        boolean networkUpdated = (lastLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER)
                || locationPoint.getProvider().equals(LocationManager.NETWORK_PROVIDER));


        lastLocation = locationPoint;


        currentDistance = calculateDistance(locationPoint);
        logString += "d=" + String.format("%.2f", currentDistance) + " ";

        if (insideGeofence) {
            logString += "iGRFCF=" + insideGeofence;
            updatedSdkMode = SdkMode.HIGH;
        } else {
            updatedSdkMode = computeMode(currentDistance, locationPoint);
        }

        Logger.log(logString, this.appContext, true, true);

        for (EngineListener listener : listeners) {
            listener.onModeChanged(updatedSdkMode);
        }

        // Beacons are recomputed when the fence set changed, when either fix came from the network
        // provider, or when a non-network fix is at least the high-power radius from sentPage.
        if (GeoRuleEngine.getInstance(this.appContext).hasBeaconRules()) {
            double distanceFromSentPage = sentPage.distanceTo(locationPoint);
            boolean traveledFarEnoughOnGPS = !locationPoint.getProvider().equals(LocationManager.NETWORK_PROVIDER)
                    && distanceFromSentPage >= getHighPowerRadius();

            logString = "PE oLC(): " + "iFSCE=" + fencesChanged + " aNU=" + networkUpdated + " tFEOG="
                    + traveledFarEnoughOnGPS + "(d=" +distanceFromSentPage+")";
            Logger.log(logString, this.appContext, true, true);

            if (fencesChanged || networkUpdated || traveledFarEnoughOnGPS) {
                sentPage = locationPoint;
                calculateBeaconDistances(locationPoint);
            }
        }

    }

    @SuppressWarnings("WeakerAccess")
    long getRefreshInterval() {
        long interval = Long.MAX_VALUE;
        if (currentDistance >= 0){
            if (currentDistance < 1000){
                interval = 30 * 1000;
            } else {
                interval = (long) (30000 + 22.5 * (currentDistance - 1000));
            }
        }

        return interval;
    }

    boolean shouldReloadPage(LocationPoint locationPoint) {
        boolean reloadPage = false;
        // With paging off, this always returns false, so movement alone starts no downloads until
        // a circle page is installed.
        if (circleActive) {
            if (activeCircle == null) {
                reloadPage = true;
            } else {
                LocationPoint pageCenter = new LocationPoint(0, activeCircle.getCenter().getLatitude(),
                        activeCircle.getCenter().getLongitude(), 0, null);
                // reload once 70% of the page radius has been travelled from its center
                if (pageCenter.distanceTo(locationPoint) >= activeCircle.getRadius() * .7) {
                    // For example, with a 1000 m radius the page reloads once the fix is 700 m or
                    // more from the centre.
                    reloadPage = true;
                }
            }
        }
        return reloadPage;
    }


    /**
     * Stays LOW when the distance is unknown. Otherwise the low-power threshold is widened by the
     * fix accuracy. With a 2000 m threshold and 20 m accuracy, the limit is 2600 m, so a distance
     * of 2500 m gives HIGH.
     */
    private  SdkMode computeMode(double distance, LocationPoint locationPoint) {

        SdkMode mode = SdkMode.LOW;

        if (distance == -1) {
            return mode;
        }

        double distanceToSafelyGoLow = getLowPowerThreshold();

        if (locationPoint.getAccuracy() != -1) {
            // 30 meters for each meter of location accuracy
            distanceToSafelyGoLow += (locationPoint.getAccuracy() * 30);
        }

        Logger.log("PE getSDKMode(): distanceToSafelyGoLow=" + String.format("%.2f", distanceToSafelyGoLow), this.appContext, true, true);
        if (distance > distanceToSafelyGoLow) {
            mode = SdkMode.LOW;
        } else {
            mode = SdkMode.HIGH;
        }

        return mode;
    }


    /**
     * The value GeoRuleEngine returns for the point is used as the current distance. -1 is handled
     * as unknown.
     */
    private double calculateDistance(LocationPoint lastLocation) {

        return GeoRuleEngine.getInstance(this.appContext).registerRuleListeners(lastLocation);
    }


    private void calculateBeaconDistances(LocationPoint lastLocation) {

        // Skipped while the network is down, but only when a context exists to ask. Each nearby
        // beacon goes to every listener.
        if (this.appContext != null && !ControlEngine.getInstance(
                this.appContext).isNetworkAvailable()) {
            return;
        }

        HashSet<Beacon> nearbyBeacons = GeoRuleEngine.getInstance(this.appContext).getNearbyBeacons(lastLocation);

        if (nearbyBeacons != null && nearbyBeacons.size() > 0) {
            for (Beacon beacon : nearbyBeacons) {
                for (EngineListener listener : listeners) {
                    Logger.log("PE calculateDistanceToBeacons() adding " + beacon.getIdentifier(), this.appContext, true, true);
                    listener.onBeaconDistance(beacon);
                }
            }
        }

    }


    @Override
    public void onRuleUpdatedSuccess(RuleResponse response) {

        Logger.log("SDK_Ruleset_Begin, PE onRuleUpdatedSuccess()", appContext, true, true);

        cancelTimeout();
        lastRuleDownloadFailed = false;
        RuleSet ruleSet = response.getRuleSet();

        // The refresh interval arrives in seconds and is converted to milliseconds, so 300 becomes
        // 300000. Zero, negative or missing values schedule nothing.
        if (ruleSet.getRefreshInfo() != null && ruleSet.getRefreshInfo().getIntervalSeconds() != null) {
            double intervalSeconds = ruleSet.getRefreshInfo().getIntervalSeconds();
            long interval = (intervalSeconds > 0) ? (long) (intervalSeconds * 1000) : 0;

            if (interval > 0) {
                scheduleRuleDownload(interval);
            }
        }

        applyRuleset(ruleSet.getFences());
        setCurrentGeometry(ruleSet.getPage());

        if (response.getControl() != null) {
            ControlEngine.getInstance(appContext).processControl(response.getControl());
        }

        // Clearing this lets the next startRuleDownload proceed.
        ruleDownloadTask = null;
    }

    void setCurrentGeometry(Geometry geometry) {

        // Any geometry other than a Circle, including null, turns paging off. The logged 0.7 is
        // the reload fraction used in shouldReloadPage.
        Circle circle = (geometry instanceof Circle) ? (Circle) geometry : null;

        String geoString = "null";
        if (circle == null) {
            circleActive = false;
            activeCircle = null;
        } else {
            circleActive = true;
            activeCircle = circle;

            geoString = String.format("%.6f,%.6f,%.1f,%.1f",
                    activeCircle.getCenter().getLatitude(), activeCircle.getCenter().getLongitude(),
                    activeCircle.getRadius(), .7);
        }

        Logger.log("SDK_Current_Page, page=" + geoString, this.appContext, true, true);
    }

    @Override
    public void onRuleUpdatedFailure(String errorMessage) {

        Logger.log("PE onRuleUpdatedFailure()", appContext, true, true);

        cancelTimeout();
        // Arms the retry in onNetworkAvailable. Turning paging off lets any sync circle trigger a
        // download.
        lastRuleDownloadFailed = true;
        circleActive = false;

        // send error intent
        broadcastError(new RuleDownloadError(errorMessage));

        ruleDownloadTask = null;
    }

    /**
     * At most one download runs at a time; further requests are dropped until a callback clears
     * ruleDownloadTask. Its start time feeds the sync limit. Any pending refresh is cancelled, and
     * the timeout is armed before the task is submitted to run at once.
     */
    private void startRuleDownload(LocationPoint lastLocation, DownloadReason downloadReason) {

        if (appContext == null){
            return;
        }

        if (ruleDownloadTask != null) { // already running
            return;
        }

        Logger.log("PE startRuleDownload()", appContext, true, true);

        lastDownloadTime = (new Date()).getTime();
        cancelScheduledDownload();

        ruleDownloadTask = new RuleDownloadTask(this.appContext, this, lastLocation, -1, ruleLimit, downloadReason);
        startTimeout();
        executor.schedule(ruleDownloadTask, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Replaces any pending refresh with a new one for currentPage, as it stands now. Because
     * lastDownloadTime is stamped at scheduling time, the sync limit counts from here as well.
     */
    private void scheduleRuleDownload(long delay) {

        Logger.log("PE scheduleRuleDownload()", appContext, true, true);

        if (delay <= 0){
            return;
        }
        lastDownloadTime = (new Date()).getTime();

        if (scheduledRuleDownload == null) {
            scheduledRuleDownload = (RunnableScheduledFuture<?>)
                    executor.schedule(new RuleDownloadTask(
                                    this.appContext, this, currentPage, -1, ruleLimit, DownloadReason.RDI),
                            delay, TimeUnit.MILLISECONDS);

        } else {
            scheduledRuleDownload.cancel(true);
            executor.remove(scheduledRuleDownload);
            scheduledRuleDownload = (RunnableScheduledFuture<?>)
                    executor.schedule(new RuleDownloadTask(
                                    this.appContext, this, currentPage, -1, ruleLimit, DownloadReason.RDI),
                            delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Installs the downloaded fences and recomputes the distance for the last fix. The BLE service
     * is bound only when beacon rules exist, and beacon distances are recomputed from sentPage.
     * The refreshLastLocation calls wrap these steps with true and then false.
     */
    private void applyRuleset(Set<RuleBeacon> ruleBeacons) {

        geoRuleEngine.refreshLastLocation(true);
        geoRuleEngine.updateRuleSet(ruleBeacons);

        if (awaitingFirstStart) {
            awaitingFirstStart = false;
            LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(
                    new Intent(BlueDotPointService.SERVICE_STARTED_SUCCESSFUL));
        }

        currentDistance = calculateDistance(lastLocation);
        if (geoRuleEngine.hasBeaconRules()) {

            PointService.getInstance(this.appContext).bindBleService(this.appContext);
        }

        calculateBeaconDistances(sentPage);
        geoRuleEngine.refreshLastLocation(false);
    }

    private void cancelScheduledDownload() {
        if (scheduledRuleDownload != null) {
            scheduledRuleDownload.cancel(true);
            // The field is not cleared, so a later scheduleRuleDownload goes through its replace
            // branch.
            executor.remove(scheduledRuleDownload);
        }
    }

    private void broadcastError(BDError bdError) {

        // The error travels as an extra under EXTRA_ERROR, in a local broadcast only.
        final Intent eventIntent = new Intent(BlueDotPointService.SERVICE_ERROR);
        eventIntent.putExtra(BlueDotPointService.EXTRA_ERROR, bdError);

        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(eventIntent);
    }

    void onNetworkAvailable() {

        Logger.log("PE onNetworkConnectionAvailable() lastRuleDownloadFail=" + lastRuleDownloadFailed, appContext, true, true);

        // Retries once per failure, because the flag is cleared before the download starts.
        if (lastRuleDownloadFailed) {
            lastRuleDownloadFailed = false;
            startRuleDownload(currentPage, DownloadReason.RETRY);
        }
    }

    /**
     * Replaces any earlier timeout. The task fires 120000 ms after the download is submitted
     * unless a callback cancels it first.
     */
    void startTimeout() {
        cancelTimeout();
        int twoMinutes = 2 * 60 * 1000;
        timeoutFuture = (RunnableScheduledFuture<?>) executor.schedule(timeoutTask, twoMinutes, TimeUnit.MILLISECONDS);
    }

    void cancelTimeout() {

        if (timeoutFuture != null) {
            timeoutFuture.cancel(true);
            executor.remove(timeoutTask);
        }
    }

    void handleSyncMessage(Map<String, String> message) {

        ArrayList<Circle> circles = parseCircles(message);
        boolean startDownload = false;

        // With paging on, only a circle that intersects the active page triggers a download. With
        // paging off, any parsed circle does. For example, a message 45 s after the last download
        // is ignored, and one 61 s after it proceeds.
        if (circles != null && circles.size() > 0) {

            if (circleActive) {
                if (intersectsCircles(circles)) {
                    startDownload = true;
                }
            } else {
                startDownload = true;
            }
        }

        if (startDownload) {

            long currentTime = (new Date()).getTime();

            if (currentTime - lastDownloadTime > minSyncIntervalMillis) {
                startRuleDownload(currentPage, DownloadReason.SYNC);
            }
        }
    }

    /**
     * Returns true at the first intersecting circle, and false for an empty list.
     */
    private boolean intersectsCircles(ArrayList<Circle> circles) {

        for (Circle circle : circles) {

            boolean result = new au.com.melmeren.geometry.operation.intersect.GeometryIntersector()
                    .intersects((Geometry) circle, (Geometry) activeCircle);

            if (result) {
                return result;
            }
        }
        return false;
    }

    /**
     * Reads up to ten circles, indices 0 to 9, only from messages whose identifier matches. If any
     * of an index's three keys is missing or unparsable, that index is skipped, so gaps are
     * allowed. Returns null rather than an empty list when no circle is read.
     */
    private ArrayList<Circle> parseCircles(Map<String, String> data) {
        ArrayList<Circle> circles = null;

        boolean isSilent = data.containsKey("identifier") &&
                data.get("identifier").equals("io.bluedot");
        if (isSilent) {

            String key;
            int maxcount = 10;
            double lat, lon, radius;

            for (int i = 0; i < maxcount; i++) {
                boolean ok = true;
                lat = lon = radius = 0;
                try {
                    key = "meanLat" + i;
                    lat = Double.parseDouble(data.get(key));
                    key = "meanLon" + i;
                    lon = Double.parseDouble(data.get(key));
                    key = "radius" + i;
                    radius = Double.parseDouble(data.get(key));

                } catch (Exception e) {

                    ok = false;
                }

                if (ok) {
                    Circle circle = new Circle(lat, lon, radius);
                    if (circles == null) {
                        circles = new ArrayList<Circle>();
                    }
                    circles.add(circle);
                }
            }
        }
        return circles;
    }

    /**
     * Read from the ControlEngine settings on each call, so a settings change applies from the
     * next fix.
     */
    private double getLowPowerThreshold() {

        return ControlEngine.getInstance(appContext).getSettings().getLowPowerThreshold();
    }

    private double getHighPowerRadius() {
        return ControlEngine.getInstance(appContext).getSettings().getHighPowerRadius();
    }

}
