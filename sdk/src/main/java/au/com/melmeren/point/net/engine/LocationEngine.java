/*
 * Tracks the device location against the downloaded rule page and the beacon fences. Every fix
 * goes through onLocationUpdate. It requests a rule download when there is no page circle or the
 * fix nears the circle's edge. It then picks LOW or HIGH sensing mode from checkout state and
 * distance to the nearest fence, sends that mode to each ResponseListener and, when beacon rules
 * exist, reports nearby beacons once the device has moved far enough. Downloads run on one
 * scheduled executor under a 120 s timeout, and their outcome arrives through
 * onRuleDownloadSuccess or onRuleDownloadFailure. Both clear ruleDownloadTask so the next download
 * can start. stop shuts the executor down and drops the singleton.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.geo.distance.PlanarGeometryCalculator;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.point.BDNetworkError;
import au.com.melmeren.point.RuleDownloadError;
import au.com.melmeren.point.net.engine.filter.TrackedLocation;
import au.com.melmeren.rules.model.rule.RuleSet;
import au.com.melmeren.rules.model.zone.RuleBeacon;
import au.com.melmeren.web.api.model.rules.RuleResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class LocationEngine implements PointListener, RuleDownloadListener
{
	private Context context;
	private CopyOnWriteArrayList<ResponseListener> listeners;

	/**
	 * currentLocation is the latest fix; lastNotifiedLocation is the fix at which beacons were
	 * last reported and serves as the reference for measuring movement.
	 */
	private TrackedLocation currentLocation = null;
	private TrackedLocation lastNotifiedLocation = null;
	/**
	 * -1 means no fence distance is known yet; chooseMode and getSyncDelay treat that as unknown.
	 */
	private double currentDistance = -1.0;

    private static LocationEngine instance;

    /**
     * The pending periodic download derived from the ruleset's valid interval;
     * scheduleRuleDownload keeps at most one.
     */
    private RunnableScheduledFuture<?> scheduledDownload;

    /**
     * Shared pool for immediate downloads, periodic downloads and the download timeout; it is shut
     * down by stop.
     */
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(7);


    private FenceSetChangeTracker pageStore;
    /**
     * When false, shouldReloadPage never asks for a download. A failed download or a non-circle
     * page clears it, and a circle page sets it again.
     */
    private boolean circleActive  = true;
    /**
     * The fix at the last page reload; periodic, retry and sync downloads all use it.
     */
    private TrackedLocation pageLocation = null;
    private Circle currentCircle = null;

    /**
     * Set by a failed download so that onNetworkAvailable retries once connectivity returns.
     */
    private boolean lastRuleDownloadFailed = false;

	/**
	 * Stays true until the first successful rule update, which broadcasts
	 * SERVICE_STARTED_SUCCESSFUL once for each engine instance.
	 */
	private boolean firstSuccess = false;

	/**
	 * Non-null while a download started by startRuleDownload is in flight, which blocks further
	 * starts.
	 */
	DataSenderThread ruleDownloadTask;

	private final int pageSize;

    GeoRuleEngine beaconStore = null;

    private RunnableScheduledFuture<?> timeoutFuture;
    // sync timer
    private long lastDownloadTime = 0;
    /**
     * Minimum gap between a download and a geofence-triggered sync download.
     */
    private final long syncIntervalMs = 60 * 1000;
    private Runnable timeoutTask = new RuleDownloadTimeoutTask(this);

    private LocationEngine(Context context)
    {
        // Stores the application context rather than the caller's, since the singleton outlives
        // its callers.
        beaconStore = GeoRuleEngine.getInstance(context);
        listeners = new CopyOnWriteArrayList<>();
        pageStore = FenceSetChangeTracker.getInstance(context);
		firstSuccess = true;
        if(context!=null) {
            this.context = context.getApplicationContext();
			pageSize = SdkPreferences.getInstance(context).getMaximumPageNumber();
		} else {
			pageSize = 500;
		}

    }

    /**
     * Starts LocationEngine
     * Reads last known location from location manager
     */
    void start() {
        // Seeds the engine with the newer of the passive provider's last fix and the location
        // saved in preferences, then subscribes to PointEngine location callbacks.
        LocationManager mgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if(mgr!=null){
			SdkPreferences prefs = SdkPreferences.getInstance(context);
			Location lastLocation = mgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			TrackedLocation prefLoc = prefs.loadLocation();
			if(lastLocation!=null){
				// Example: a passive fix stamped 1,000 beats a saved location stamped 900; when
				// there is no passive fix, the saved one is used.
				if(lastLocation.getTime()>prefLoc.getTimestamp())
					onLocationChanged(lastLocation);
				else
					onLocationUpdate(prefLoc);
			}else {
				onLocationUpdate(prefLoc);
			}
            PointEngine.getInstance(context).addListener(this);
        } else {
            // Without a LocationManager the engine reports a BDNetworkError and never subscribes
            // to location callbacks.
            PointEngine.getInstance(this.context).handleError(new BDNetworkError("Unable to start location engine Error#9906", true));
        }
    }

    /**
     * Singleton accessor for LocationEngine
     *
     * @param context
     * @return singleton instance of LocationEngine
     */
    protected static LocationEngine getInstance(Context context) {
        // The context from the first call after creation or after stop is kept; contexts passed in
        // later calls are ignored.
        if (instance == null) {
            instance = new LocationEngine(context);
        }
        return instance;
    }

    /**
     * Adds a listener to be notified of mode changes and beacons in range
     *
     * @param listener
     */
    protected void addListener(ResponseListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes location listener and stop scheduler
     */
    protected void stop() {
        if(context!=null) {
            PointEngine.getInstance(context).removeListener(this);

            cancelScheduledDownload();
        }
		// Cleared even without a context, so a later getInstance builds a fresh engine; this
		// engine's pool and its pending timeout end here.
		executor.shutdownNow();
		// Once the pool is shut down, this instance can no longer schedule work, so later callers
		// get a new engine.
		instance = null;
    }

	@Override
	public void onLocationChanged(Location location) {
		onLocationUpdate(new TrackedLocation(location));
	}

    /**
     *  Update the status of the LocationEngine based on the received checkin and sends the appropriate onResponse to the listeners
     * @param checkin
     */
	void onLocationUpdate(TrackedLocation checkin) {
		// A page reload resets the movement reference to this fix, so the beacon check below sees
		// no movement and reports only if the fence set expired or a network fix is involved.
		if (shouldReloadPage(checkin)) {
			SessionLogger.logData("PE oLC(): reloadPage()=true", context, true, true);
			pageLocation = checkin;		// save this location
			currentLocation = checkin;
			lastNotifiedLocation = checkin;
			startRuleDownload(checkin, DownloadReason.PAGING);
			if(context!=null)
				SdkPreferences.getInstance(context).saveLocation(pageLocation);
		}

		SdkMode mode = SdkMode.LOW;
		String msg = "PE oLC(): ";
		boolean checkoutDue = CheckoutEngine.getInstance(context).shouldCheckOut(checkin);
		boolean fenceSetExpired = pageStore.isFencesSetChangeTimestampExpired(checkin.getTimestamp());
		// Reads currentLocation before it is replaced, so a switch to or from the network provider
		// also counts.
		boolean networkProviderUsed = currentLocation.getProviderName().equals(LocationManager.NETWORK_PROVIDER) || checkin.getProviderName().equals(LocationManager.NETWORK_PROVIDER);

		currentLocation = checkin;
		currentDistance = getBeaconDistance(currentLocation);
		msg += "d=" + String.format("%.2f", currentDistance) + " ";

		// A due checkout forces HIGH whatever the fence distance.
		if (checkoutDue)
		{
			msg += "iGRFCF=" + checkoutDue;
			mode = SdkMode.HIGH;
		}
		else
		{
			mode = chooseMode(currentDistance, checkin);
		}

        SessionLogger.logData(msg, context, true, true);

		// Every listener receives the mode on every fix, even when the mode has not changed.
		for(ResponseListener listener:listeners)
		    listener.requestMode(mode);


        // only needed if beacons are available
        if (GeoRuleEngine.getInstance(context).hasBeaconRules())
        {
            double dist = lastNotifiedLocation.haversineDistance(checkin);
            // Network-provider fixes never satisfy movedFarEnough; provider changes are covered by
            // networkProviderUsed instead.
            boolean movedFarEnough = !checkin.getProviderName().equals(LocationManager.NETWORK_PROVIDER) && dist >= getDistanceLimit();

            msg = "PE oLC(): iFSCE=" + fenceSetExpired + " aNU=" + networkProviderUsed + " tFEOG=" + movedFarEnough + "(d=" + dist + ")";
            SessionLogger.logData(msg, context, true, true);

            // Example: with a notify distance of 50, a GPS fix 60 from the last reported one
            // triggers a beacon report, while one 40 away does not unless the fence set expired.
            if (fenceSetExpired || networkProviderUsed || movedFarEnough)
            {
                lastNotifiedLocation = checkin;

                // notify listeners of the beacons in range
                calculateBeaconDistances(checkin);
            }
		}
	}

	/**
	 * Returns the allowed length of LOW mode: Long.MAX_VALUE with no known distance, 30 s within
	 * 1,000, then 22.5 ms more per unit beyond that. Example: at 3,000 the delay is 30,000 + 22.5
	 * × 2,000 = 75,000 ms.
	 */
	long getSyncDelay() {
        long timedifference = Long.MAX_VALUE;

        if (currentDistance < 0)
        {
            return timedifference;
        }
        else if (currentDistance < 1000)
        {
            timedifference = 30 * 1000;
        }
        else
        {
            timedifference = (long)((30 * 1000) + (22.5 * (currentDistance - 1000) ));
        }

        return timedifference;
    }

	/**
     * Determines if the rules need to be downloaded again:
     * reload if the page is active and either there is no page circle yet
     * or the location is at least 70% of the page radius away from its center.
     * @param location
     * @return
     */
	boolean shouldReloadPage(TrackedLocation location) {
        boolean reloadPage = false;
        if (circleActive)
        {
            if (currentCircle == null)
            {
                reloadPage = true;
            }
            else
            {
                // The centre point's zero timestamp and null provider only serve the distance
                // calculation. Example: with a radius of 1,000, a fix 700 from the centre reloads
                // and one 699 away does not.
                TrackedLocation centerPoint = new TrackedLocation(0, currentCircle.getCenter().getLatitude(), currentCircle.getCenter().getLongitude(), 0, null);
                double distToCenterPoint = centerPoint.haversineDistance(location);
                if (distToCenterPoint >= (currentCircle.getRadius() * 0.7))
                {
                    reloadPage = true;
                }
            }
        }
		return reloadPage;
	}

	private SdkMode chooseMode(double beaconDistance, TrackedLocation checkin) {
		// unknown beacon range
		SdkMode mode;
		// Only the exact value -1 counts as unknown; other values go to the comparison.
		if (beaconDistance == -1)
		{
			mode = SdkMode.LOW;
		}
		else
		{
			double distanceToSafelyGoLow = getSafeDistance();
			if (checkin.getDeviceSpeed() != -1)	// -1 indicates invalid
			{
				// Adds 30 times the speed. Example: a safe distance of 500 and a speed of 10 give
				// 800, so a fence at 800 keeps HIGH and one at 801 goes LOW.
				distanceToSafelyGoLow += (30 * checkin.getDeviceSpeed());
			}
			SessionLogger.logData("PE getSDKMode(): distanceToSafelyGoLow=" + String.format("%.2f", distanceToSafelyGoLow), context, true, true);
			mode = beaconDistance > distanceToSafelyGoLow ? SdkMode.LOW : SdkMode.HIGH;
		}
		return mode;
	}

    private double getBeaconDistance(TrackedLocation location)    { return GeoRuleEngine.getInstance(context).nearestFenceDistance(location); }

    private void calculateBeaconDistances(TrackedLocation location)
	{
        // When BLE is unsupported, nothing is reported; without a context this check is skipped
        // and beacons are still looked up.
        if(context!=null && !PointEngine.getInstance(context).isBleSupported())return;
		HashSet<Beacon> beacons = GeoRuleEngine.getInstance(context).getNearbyBeacons(location);
        if(beacons!=null){
			if (beacons.size() > 0) {
				// Beacons come as a set, so one call gives each listener a beacon at most once.
				for (Beacon beacon : beacons) {
					for(ResponseListener listener:listeners) {
                        SessionLogger.logData("PE calculateDistanceToBeacons() adding " + beacon.getID(), context, true, true);
                        listener.onBeaconFound(beacon);
                    }
				}
			}
		}

	}

    /**
     *  Called after new rules were downloaded successfully; updates the page duration,
     *  the current page geometry, the beacons and the settings from the ruleset.
     * @param response
     */
	@Override
	public void onRuleDownloadSuccess(RuleResponse response) {
        SessionLogger.logData("SDK_Ruleset_Begin, PE onRuleUpdatedSuccess()", context, true, true);
        // The timeout is cancelled first so it cannot fire while the result is being applied.
        cancelTimeout();
		lastRuleDownloadFailed = false;

		RuleSet ruleSet = response.getRulesSet();
        if (null != ruleSet.getValidDateRange() && null != ruleSet.getValidDateRange().getInterval()) {
            long duration = 0;
            // The interval is treated as seconds. Example: 3,600 schedules the next RDI download
            // in 3,600,000 ms, while zero or a negative value schedules nothing.
            double interval = ruleSet.getValidDateRange().getInterval();
            if (interval > 0)
                duration = (long) (interval * 1000);

            if (duration > 0) {
                scheduleRuleDownload(duration);
            }
        }

		// A null or non-circle valid area turns paging off.
		setGeofence(ruleSet.getValidArea());

        updateBeacons(ruleSet.getRules());

        //updating settings from downloaded ruleset
        if (null != response.getConfiguration())
            PointEngine.getInstance(context).updateSettings(response.getConfiguration());

		// Cleared last, so startRuleDownload can start a new download.
		ruleDownloadTask = null;
	}

	void setGeofence(Geometry source) {
        Circle circle = source instanceof Circle ? (Circle)source : null;
        String log = null;
        if (circle == null)
        {
            circleActive = false;
            currentCircle = null;
            log = "null";
        }
        else
        {
            circleActive = true;
            currentCircle = circle;
            // The logged 0.7 is the reload fraction that shouldReloadPage applies to the radius.
            log = String.format("%.6f,%.6f,%.1f,%.1f", currentCircle.getCenter().getLatitude(), currentCircle.getCenter().getLongitude(), currentCircle.getRadius(), 0.7);
        }

        SessionLogger.logData("SDK_Current_Page, page=" + log, this.context, true, true);
	}

	/*
	 *  Called when the rule download fails
	 */
	@Override
	public void onRuleDownloadFailure(String reason) {
        SessionLogger.logData("PE onRuleUpdatedFailure()", context, true, true);
        cancelTimeout();
		lastRuleDownloadFailed = true;
        // Paging stays off until a circle page arrives, and the retry comes from
        // onNetworkAvailable or a geofence sync.
        circleActive = false;
		sendError(new RuleDownloadError(reason));
		ruleDownloadTask = null;
	}

	private void startRuleDownload(TrackedLocation checkin, DownloadReason type)
	{
        if(context==null)return;
		// At most one download runs at a time; a request made during a download is dropped, not
		// queued.
		if (null != ruleDownloadTask)
		{
			// a download is already in progress
            return;
		}

		SessionLogger.logData("PE startRuleDownload()", context, true, true);

        // Recorded so that onGeofenceUpdate can space sync downloads by syncIntervalMs.
        lastDownloadTime = (new Date()).getTime();

        // This download replaces the periodic one, and a success schedules the next.
        cancelScheduledDownload();

		ruleDownloadTask = new RuleDownloadTask(context, this, checkin, -1, pageSize, type);
        // The timeout is armed before scheduling so that a fast result cannot cancel it before it
        // exists and leave a stale timeout behind.
        startTimeout();
        executor.schedule(ruleDownloadTask, 0, TimeUnit.MILLISECONDS);
	}

    private void scheduleRuleDownload(long duration)
	{
		SessionLogger.logData("PE scheduleRuleDownload()", context, true, true);

		if (duration > 0)
		{
			lastDownloadTime = (new Date()).getTime();

			// The periodic download uses pageLocation and is not stored in ruleDownloadTask, so it
			// never blocks startRuleDownload.
			if (null == scheduledDownload)
			{
                scheduledDownload = (RunnableScheduledFuture<?>) executor.schedule(new RuleDownloadTask(context, this, pageLocation, -1, pageSize, DownloadReason.RDI), duration, TimeUnit.MILLISECONDS);
			}
			else
			{
                // Any earlier periodic download is cancelled and replaced, so only the newest
                // interval applies.
                scheduledDownload.cancel(true);
                executor.remove(scheduledDownload);

                scheduledDownload = (RunnableScheduledFuture<?>) executor.schedule(new RuleDownloadTask(context, this, pageLocation, -1, pageSize, DownloadReason.RDI), duration, TimeUnit.MILLISECONDS);
			}
		}
	}

	private void updateBeacons(Set<RuleBeacon> triggers)
    {
        // refreshLastLocation(true) before the rules load and refreshLastLocation(false) after the
        // beacons are reported bracket the update.
        beaconStore.refreshLastLocation(true);
        beaconStore.updateRuleSet(triggers);
		if (firstSuccess) {
			firstSuccess = false;
			LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent(BlueDotPointService.SERVICE_STARTED_SUCCESSFUL));
		}
        // recalculate distance to new beacon list
        currentDistance = getBeaconDistance(currentLocation);
		if (beaconStore.hasBeaconRules()) {
			// The BLE service is bound only when the new rules contain beacons.
			PointService.getInstance(context).bindBleService(context);
		}
        // Reports beacons near lastNotifiedLocation, the last reference fix, rather than near
        // currentLocation.
        calculateBeaconDistances(lastNotifiedLocation);
        beaconStore.refreshLastLocation(false);
    }

	private void cancelScheduledDownload() {
        if (null != scheduledDownload)
		{
            scheduledDownload.cancel(true);
            executor.remove(scheduledDownload);
		}
	}

	private void sendError(BDError error) {
		Intent intent = new Intent(BlueDotPointService.SERVICE_ERROR);
		intent.putExtra(BlueDotPointService.EXTRA_ERROR, error);
		LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
	}

    /**
     * Restart rule download task if network connectivity was found and last download task was not successfull.
     */
    void onNetworkAvailable() {
        SessionLogger.logData("PE onNetworkConnectionAvailable() lastRuleDownloadFail=" + lastRuleDownloadFailed, context, true, true);
        if (lastRuleDownloadFailed)
        {
            // The flag is cleared before retrying, so repeated network events start a single retry
            // and only a new failure sets it again.
            lastRuleDownloadFailed = false;
            startRuleDownload(pageLocation, DownloadReason.RETRY);
        }
    }

    void startTimeout()
    {
        cancelTimeout();
        // Fires RuleDownloadTimeoutTask 120 s after start unless a success or failure cancels it;
        // cancelling first keeps a single timeout pending.
        timeoutFuture = (RunnableScheduledFuture<?>) executor.schedule(timeoutTask, 120*1000, TimeUnit.MILLISECONDS);
    }

    void cancelTimeout()
    {
        if (null != timeoutFuture)
        {
            timeoutFuture.cancel(true);
            executor.remove(timeoutTask);
        }
    }

    /**
     * Starts a sync download when a pushed circle intersects the page circle, or when paging is
     * off and any circle arrives.
     */
    void onGeofenceUpdate(Map<String, String> userInfo)
	{
		ArrayList<Circle> circles = parseCircles(userInfo);
		boolean download = false;
		if (null != circles && circles.size() > 0)
		{
			if (circleActive)
			{
				download = intersectsAny(circles);
			}
			else
			{
				download = true;
			}
		}

		if (download)
		{
			Date now = new Date();
			// Example: after a download at t=0, a push at t=45 s is ignored and one at t=61 s
			// starts a download.
			if ((now.getTime() - lastDownloadTime) > syncIntervalMs)
			{
				startRuleDownload(pageLocation, DownloadReason.SYNC);
			}
		}
	}

	private boolean intersectsAny(ArrayList<Circle> circles)
	{
		boolean bReturn = false;
        PlanarGeometryCalculator geometryCalculator = new PlanarGeometryCalculator();
        for (Circle circle : circles)
		{
            // Stops at the first pushed circle that intersects the page circle.
            bReturn = geometryCalculator.intersects(circle, currentCircle);
			if (bReturn) { break; }
		}
		return bReturn;
	}

	private ArrayList<Circle> parseCircles(Map<String, String> userInfo)
	{
		ArrayList<Circle> circles;
		circles = null;

		// Only payloads whose identifier equals io.bluedot are read; any other payload returns
		// null.
		boolean isBluedotPayload = userInfo.containsKey("identifier") && userInfo.get("identifier").equals("io.bluedot");
		if (isBluedotPayload)
		{
			// Reads up to ten circles, indices 0 to 9, from meanLatN, meanLonN and radiusN. An
			// index with a missing or unparsable value is skipped without ending the loop, and the
			// method returns null rather than an empty list when none parse.
			for(int i = 0; i < 10; i++)
			{
				boolean parsed = true;
				double x = 0;
				double y = 0;
				double r = 0;
				try
				{
					x = Double.parseDouble(userInfo.get("meanLat" + i));
					y = Double.parseDouble(userInfo.get("meanLon" + i));
					r = Double.parseDouble(userInfo.get("radius" + i));
				}
				catch(Exception e)
				{
					parsed = false;
				}
				if (parsed)
				{
					Circle circle = new Circle(x, y, r);
					if (null == circles)
					{
						circles = new ArrayList<>();
					}
					circles.add(circle);
				}
			}

		}
		return circles;
	}


    /**
     * return safe distance to cease all sensing updates i.e. use mode LOW)
     */
	private double getSafeDistance() {
		// Read from the PointEngine config on every call, so updated settings take effect at the
		// next fix.
		return PointEngine.getInstance(context).getConfig().getSafeDistance();
	}

	private double getDistanceLimit()
	{
		return PointEngine.getInstance(context).getConfig().getNotifyDistance();
	}
}
