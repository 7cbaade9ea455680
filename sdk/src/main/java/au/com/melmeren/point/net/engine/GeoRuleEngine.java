package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import au.com.melmeren.application.model.action.ZoneCheckInOutAction;
import au.com.melmeren.application.model.action.ApplicationNotificationAction;
import au.com.melmeren.application.model.action.notification.CheckInNotification;
import au.com.melmeren.application.model.rule.RuleType;
import au.com.melmeren.application.model.rule.entry.BeaconEntry;
import au.com.melmeren.application.model.rule.criterion.FenceEntry;
import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.application.model.beacon.BeaconDetection;
import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.index.SpatialFilter;
import au.com.melmeren.index.ListSpatialIndex;
import au.com.melmeren.index.SpatialIndex;
import au.com.melmeren.geo.distance.PlanarGeometryCalculator;
import au.com.melmeren.rules.model.action.Action;
import au.com.melmeren.rules.model.zone.RuleBeacon;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.model.geo.LineString;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.point.ApplicationNotificationListener;
import au.com.melmeren.point.ServiceStatusListener;
import au.com.melmeren.point.beacon.BeaconListener;
import au.com.melmeren.point.net.engine.support.FenceInfoConverter;
import au.com.melmeren.point.net.engine.geojson.GeoJsonWriter;
import au.com.melmeren.point.net.engine.util.ZoneIndex;
import au.com.melmeren.point.net.engine.filter.TrackedLocation;
import au.com.melmeren.rule.Rule;
import au.com.melmeren.rules.model.rule.RuleEntry;
import au.com.melmeren.rules.model.rule.group.BearingRule;
import au.com.melmeren.rule.group.CompositeRule;
import au.com.melmeren.rules.model.rule.group.DurationRule;
import au.com.melmeren.rules.model.rule.group.IntervalTimeRule;
import au.com.melmeren.rule.group.OrderedTimeRule;
import au.com.melmeren.rule.group.ProportionTimeRule;
import au.com.melmeren.rule.group.TimeRule;
import au.com.melmeren.rules.model.rule.group.SpeedRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton that matches locations and beacon sightings against the current rule set. Fence
 * geometries sit in a high and a low accuracy index, and beacon geometries in a third. A zone
 * that triggers is held back in zoneTimestamps until its hold expires.
 */
final class GeoRuleEngine implements SpatialFilter, BeaconListener, PointListener {
    private static final String TAG = GeoRuleEngine.class.getSimpleName();

    private static GeoRuleEngine instance;
    private Set<RuleBeacon> ruleSet;
    /** Lock for ruleSet changing */
    private Object lock = new Object();
    /**
     * Maps a zone name to the time in ms at which its hold expires. A zone with an entry cannot
     * trigger.
     */
    private Map<String, Long> zoneTimestamps = null;
    private Context context;
    TrackedLocation lastLocation = null;
    long lastTime;
    private boolean hasBeaconRules = false;

    /** Zones indexed by geometry and beacon */
    private ZoneIndex spatialIndex;
    /** Spatial indexes */
    private SpatialIndex<Geometry> highFenceIndex;
    private SpatialIndex<Geometry> lowFenceIndex;
    private long lastHighAccuracyTime;
    private TrackedLocation previousHighAccuracyLocation = null;
    private SpatialIndex<Geometry> beaconIndex;
    /** Zone information of the current rule set */
    private ArrayList<ZoneInfo> zoneInfos = new ArrayList<>();

    /** Georule checker */
    private CheckoutEngine checkoutEngine;
    /** Last updated fence/rule set timestamp and time handler */
    private FenceSetChangeTracker persistence;

    /** Fences hit by the last location evaluation */
    Set<Fence> fences = new HashSet<Fence>();

    /** Beacons of the last beacon evaluation */
    Set<BeaconDetection> beacons = new HashSet<BeaconDetection>();

    private FenceCriteria fenceListener = new FenceCriteria(this);
    private BeaconCriteria beaconListener = new BeaconCriteria(this);
    private TimeCriteria timeListener = new TimeCriteria(this);
    private BearingCriteria bearingListener = new BearingCriteria(this);
    private SpeedCriteria speedListener = new SpeedCriteria(this);

    /**
     * Private constructor for singleton instance
     */
    private GeoRuleEngine(Context context_) {
        zoneTimestamps = new ConcurrentHashMap<String, Long>();
        context = context_;
        highFenceIndex = new ListSpatialIndex<Geometry>(new PlanarGeometryCalculator());
        // Only the two fence indexes get this listener, so accepts never sees beacon
        // geometries.
        highFenceIndex.setFilter(this);
        lowFenceIndex = new ListSpatialIndex<Geometry>(new PlanarGeometryCalculator());
        lowFenceIndex.setFilter(this);
        beaconIndex = new ListSpatialIndex<Geometry>(new PlanarGeometryCalculator());
        checkoutEngine = CheckoutEngine.getInstance(context_);
        persistence = FenceSetChangeTracker.getInstance(context_);

        if (context != null) {

            // Beacon callbacks are registered only if beacons are enabled at construction time.
            if (PointEngine.getInstance(context_).isBleSupported()) {
                PointEngine.getInstance(context_).addBeaconListener(this);
            }
            PointEngine.getInstance(context_).addListener(this);
        }
    }

    /**
     * Singleton instance
     * @param context_ Application context
     * @return Engine instance
     */
    static GeoRuleEngine getInstance(Context context_) {
        // Created on the first call only; contexts passed later are ignored.
        if (instance == null) {
            instance = new GeoRuleEngine(context_);
        }
        return instance;
    }

    /**
     * Remove engine singleton
     */
    void release() {
        if (context != null) {
            LocationEngine.getInstance(context).stop();
        }
        if (checkoutEngine != null) {
            checkoutEngine.clear();
            checkoutEngine = null;
        }
        if (highFenceIndex != null) {
            highFenceIndex.clear();
            highFenceIndex = null;
        }
        if (lowFenceIndex != null) {
            lowFenceIndex.clear();
            lowFenceIndex = null;
        }
        if (beaconIndex != null) {
            beaconIndex.clear();
            beaconIndex = null;
        }
        if (persistence != null) {
            persistence.clearInstance();
        }
        // Clearing the instance makes the next getInstance build a fresh engine and register its
        // callbacks again.
        instance = null;
    }

    /**
     * Query engine for nearby geofence
     * @param loc Current location
     */
    @Override
    public void onLocationChanged(Location loc) {
        SessionLogger.logData("EE onLocationChanged()", context, false, false);
        TrackedLocation current = new TrackedLocation(loc);
        // lastLocation is set first, so check-ins built during evaluation carry this location.
        lastLocation = current;
        evaluateLocation(current, true);
        getTriggeredZones(current, true);
    }

    /**
     * Query engine for nearby beacons
     */
    @Override
    public void notifyRegionsEntered(Collection<BeaconDetection> discoveredBeacons, Location loc) {
        SessionLogger.logData("EE onBeaconsDiscovered(): hB=" + discoveredBeacons.size(), context, true, true);
        // A beacon sighting also replaces lastLocation, which refreshLastLocation later
        // re-evaluates.
        lastLocation = new TrackedLocation(loc);
        evaluateBeacons(discoveredBeacons, loc.getTime(), true);
    }

    /**
     * Checks lost beacons against the geofence checker
     */
    @Override
    public void notifyRegionsExited(Collection<BeaconDetection> lostBeacons, Location loc) {
        ArrayList<RuleBeacon> triggeredZones =
                checkoutEngine.checkOutByBeacons(lostBeacons, loc, true);
        if (triggeredZones != null && triggeredZones.size() > 0) {
            // Set timestamps in ruleset
            for (RuleBeacon tFence : triggeredZones) {
                // The hold lasts getSuppressionSeconds seconds from the loss time: 1000.0 times a value of 30
                // gives 30000 ms. The zone stays blocked in isHeldBack and accepts until
                // purgeExpired drops the entry.
                long expires = (loc != null ? loc.getTime() : System.currentTimeMillis()) + (long) (1000.0 * RuleSetUtils
                        .getSuppressionSeconds(tFence));
                zoneTimestamps.put(RuleSetUtils.getZoneId(tFence), expires);
            }
            persistence.resetTimestamp();
        }
    }

    /**
     * Evaluates the rule set against a location
     */
    synchronized ArrayList<RuleBeacon> evaluateLocation(TrackedLocation point, boolean processFences) {
        // Both the engine monitor and the lock are held. updateRuleSet takes only the lock, so
        // rule updates and evaluations exclude each other through it.
        synchronized (lock) {
            Collection<Geometry> hitGeometriesHigh = null;
            Collection<Geometry> hitGeometriesLow = null;

            lastTime = point.getTimestamp();
            // Holds are purged before querying, so expired holds no longer block triggering.
            purgeExpired(point.getTimestamp());

            // Query flags: 1 = trajectory, 2 = point, 4 = near
            int queryFlags = 0;
            double accuracyThreshold = getAccuracyThreshold();
            if (isHighAccuracyEnabled() && point.getAccuracy() <= accuracyThreshold) {
                // The good location time feeds the 20-second point fallback below.
                lastHighAccuracyTime = point.getTimestamp();
            }

            // Drop the previous trajectory point when it is more than 20 seconds old
            if (previousHighAccuracyLocation != null && point.getTimestamp() - previousHighAccuracyLocation.getTimestamp() > 20000.0) {
                previousHighAccuracyLocation = null;
            }

            if (isHighAccuracyEnabled()) {
                if (point.getAccuracy() <= accuracyThreshold) {
                    if (previousHighAccuracyLocation == null || previousHighAccuracyLocation.haversineDistance(point) >= 5.0) {
                        // 5 sets the trajectory bit (1) and the near bit (4). It is only reached
                        // with a location within the accuracy threshold that is at least 5 m from
                        // the stored trajectory point, or when none is stored. A good location 3 m
                        // from the stored point leaves the flags at 0 here, so it is neither
                        // queried as a trajectory nor saved.
                        queryFlags |= 5; // used for storing point as previous location
                    }
                }
                // Without a good fix for more than 20 seconds in high mode, fall back to a point query
                // when the accuracy is still within the high accuracy threshold
                if (queryFlags == 0 && context != null) {
                    long timeInHighMode = PointService.getInstance(context).getTimeInMode(SdkMode.HIGH);
                    // The later of the mode time and the last good location time starts the wait,
                    // so a recent good location postpones the point fallback.
                    long startHighMode = Math.max(timeInHighMode, lastHighAccuracyTime);

                    if ( timeInHighMode > 0 && point.getTimestamp() - startHighMode > 20000.0 && point.getAccuracy() <= getHighAccuracyThreshold()) {
                        // 6 sets the point bit (2) and the near bit (4). It never combines with 5,
                        // since this branch runs only while queryFlags is 0, so the point query never
                        // overwrites a trajectory result. Example: wait start 100000, location
                        // time 125000 gives 25000 ms, which exceeds 20000, so a location within
                        // the high accuracy threshold is queried as a point.
                        queryFlags |= 6;
                    }
                }
                if (queryFlags == 0) {
                    queryFlags |= 4;
                }
            } else {
                // Leaving high mode drops the trajectory start, so the first good location after
                // returning is queried as a point, not a segment.
                previousHighAccuracyLocation = null;
                queryFlags |= 4;
            }

            Point p = point.getPoint();
            if ((queryFlags & 1) > 0) {
                Point prevLoc = previousHighAccuracyLocation == null ? null : previousHighAccuracyLocation.getPoint();
                // The segment runs from the stored trajectory point to this location, so fences
                // crossed between two readings are hit. With no stored point only the location
                // itself is queried. The point is saved before the query, so the next segment
                // starts here.
                Geometry ls = prevLoc == null ? p 
                        : new LineString(prevLoc, p);
                // Save point for the next evaluation
                previousHighAccuracyLocation = point;
                hitGeometriesHigh = highFenceIndex.findIntersecting(ls);
            }
            if ((queryFlags & 2) > 0) {
                hitGeometriesHigh = highFenceIndex.findIntersecting(p);
            }
            if ((queryFlags & 4) > 0) {
                Circle c = new Circle(p, point.getAccuracy());
                // The near query uses only the low accuracy index, with a circle whose radius is
                // the location accuracy. High accuracy fences are never found by it.
                hitGeometriesLow = lowFenceIndex.findWithin(c);
            }

            SessionLogger
                    .logData("EE evaluateRuleSet(): fTC="
                            + queryFlags
                            + " hitGeometriesHigh="
                            + (hitGeometriesHigh == null ? "null" : hitGeometriesHigh.size())
                            + " hitGeometriesLow="
                            + (hitGeometriesLow == null ? "null" : hitGeometriesLow.size()),
                            context, true, true);

            Collection<Geometry> allFences = null;
            if (hitGeometriesHigh != null) {
                // Low hits are added into the collection returned by the high index query, so that
                // collection must accept addAll. A new HashSet is used only when there were no
                // high hits.
                allFences = hitGeometriesHigh;
            } else {
                allFences = new HashSet<Geometry>();
            }
            if (hitGeometriesLow != null) {
                allFences.addAll(hitGeometriesLow);
            }
            // Save list of fences that were checked
            collectFences(allFences);
            ArrayList<RuleBeacon> triggeredZones = null;

            if (allFences != null) {
                ArrayList<RuleSetHolder> matches = groupByGeometry(allFences, true);
                triggeredZones = collectTriggeredZones(matches, point.getTimestamp(), processFences);
            }

            return triggeredZones;
        }
    }

    /**
     * Evaluates the rule set against sighted beacons
     */
    synchronized ArrayList<RuleBeacon> evaluateBeacons(Collection<BeaconDetection> beacons, long time, boolean processBeacons) {
        synchronized (lock) {
            lastTime = time;
            purgeExpired(time);

            // Save beacons of this evaluation
            setBeacons(beacons);

            ArrayList<RuleBeacon> triggeredZones = null;
            if (beacons != null) {
                ArrayList<RuleSetHolder> matches = groupByBeacon(beacons, true);
                triggeredZones = collectTriggeredZones(matches, time, processBeacons);
            }

            return triggeredZones;
        }
    }

    ArrayList<RuleBeacon> getTriggeredZones(TrackedLocation location, boolean processFences) {
        ArrayList<RuleBeacon> triggeredZones =
                checkoutEngine == null ?
                        null : checkoutEngine.checkOutByLocation(location, processFences);
        if (triggeredZones != null && triggeredZones.size() > 0) {
            // Set timestamps in ruleset
            for (RuleBeacon tFence : triggeredZones) {
                // Same hold as for lost beacons: a value of 30 from getSuppressionSeconds holds the zone name
                // for 30000 ms after the location time.
                long expires = location.getTimestamp() + (long) (1000.0 * RuleSetUtils
                        .getSuppressionSeconds(tFence));
                zoneTimestamps.put(RuleSetUtils.getZoneId(tFence), expires);
            }
            persistence.resetTimestamp();
        }
        return triggeredZones;
    }

    /**
     * Get triggered zone matches
     * @param matches Zone match collection
     * @param processFences TRUE to give callbacks to actions
     * @return Matches
     */
    private synchronized ArrayList<RuleBeacon> collectTriggeredZones(Collection<RuleSetHolder> matches,
    															long time,
            	 												boolean processFences) {

        ArrayList<RuleBeacon> triggeredZones = null;
        // Check and process all candidate matches
        for (RuleSetHolder match : matches) {
            // Matches are grouped by zone name and only created when a RuleBeacon is added, so the
            // first RuleBeacon is present and its name stands for every RuleBeacon in the match.
            // isHeldBack returns TRUE when the zone is held back, so the block runs only when it
            // returns FALSE.
            RuleBeacon first = match.getTimedRules().iterator().next();
            // Only zones without a pending timestamp that are enabled
            if (!isHeldBack(RuleSetUtils.getZoneId(first))) {
                // Collect actions for all matches
                Set<Action> actionsToBroadcast = new HashSet<>();
                for (RuleBeacon fence : match.getTimedRules()) {
                    // Store triggered geofences
                    if (triggeredZones == null){
                        triggeredZones = new ArrayList<>();
                    }
                    triggeredZones.add(fence);
                    actionsToBroadcast.addAll(fence.getActions());
                }
                // Construct enter-events for applications and GeoZones
                if (!actionsToBroadcast.isEmpty()) {
                    // The first entry and spatial object of the match build the check-in, even
                    // when several fences or beacons of the zone were hit together.
                    RuleEntry entry = match.getRules().iterator().next();
                    ISpatialObject object = match.getSpatialObjects().iterator().next();
                    boolean enabled = RuleSetUtils.isEnabled(first);
                    	
                    if (processFences) {
                        // Notify actions and listeners
                        CheckInNotification checkIn = notifyZoneTriggered(first, actionsToBroadcast, object, entry, enabled, lastLocation);
                        if (null != checkIn) {
                            match.setRuleSetInfo(checkIn);
                            SessionLogger.logData("SDK_Zone_Triggered," + checkIn.getZoneId() + "," + checkIn.getZoneName(), context, true, true);
                        }
                    }

                    if (enabled) {
                        // Store fence so its exit can be recognised; line strings are not stored,
                        // beacons are stored separately
                        if (match.getSpatialObjects().iterator().next() instanceof Fence
                                && !(match.getSpatialObjects().iterator().next().getGeometry() instanceof LineString)) {
                            // Line-string fences are not registered as entries, and
                            // notifyZoneTriggered reports them with the enabled flag cleared.
                            checkoutEngine.addCheckoutFence(match);
                        } else if ( match.getSpatialObjects().iterator().next() instanceof Beacon ) {
                            checkoutEngine.addCheckoutBeacon(match);
                        }
                    }

                    // Create duration timestamp
                    long expires = enabled ? 24*60*60*1000 // 1 day
                                         : 1000 * (long) RuleSetUtils
                    					.getSuppressionSeconds(match.getTimedRules().iterator().next());
       				// The timestamp is set whether or not callbacks were processed, so evaluating
       				// with processFences FALSE still holds the zone back.
       				zoneTimestamps.put(RuleSetUtils.getZoneId(match.getTimedRules().iterator().next()),
                                            time + expires);

                    // Save changes for persistence
                    persistence.resetTimestamp();
                }
            } // END transition handled
        } // END processing matches

        return triggeredZones;
    }

    /**
     * Checks whether a zone is held back from triggering
     * @param zoneId Zone identifier
     * @return FALSE only if the zone has no pending timestamp and is enabled
     */
    private boolean isHeldBack(String zoneId) {
        // Starts blocked, so a zone name missing from zoneInfos can never trigger.
        boolean blocked = true;
        synchronized (lock) {
            boolean pending = zoneTimestamps.containsKey(zoneId);

            if (!pending && isZoneEnabled(zoneId)) {
                blocked = false;
            }
        }

        return blocked;
    }

    /**
     * Builds the check-in for a triggered zone, runs its actions and notifies listeners
     * @return Created check-in, null if none
     */
    private CheckInNotification notifyZoneTriggered(RuleBeacon zone, Collection<Action> actions,
            ISpatialObject object, RuleEntry entry, boolean isEnabled, TrackedLocation location) {

        CheckInNotification newCheckIn = null;

        ZoneInfo zoneInfo = findZoneInfo(RuleSetUtils.getZoneId(zone));
        FenceState checkIn = new FenceState();
        checkIn.setZoneInfo(zoneInfo);
        checkIn.setStatus(location);

        if ( object instanceof Fence ) {
            checkIn.setFence((Fence) object);
            checkIn.setFenceId(((Fence) object).getID());
        } else if ( object instanceof Beacon ) {
            checkIn.setEvent((Beacon) object);
            for (BeaconDetection sighting : beacons) {
                if (sighting.getBeacon() == object) checkIn.setProximity(sighting.getProximity());
            }
        }

        for (Action action : actions) {
            NotificationActionTask noti = new NotificationActionTask(context, action, checkIn);
            noti.start();

            // Only the first ZoneCheckInOutAction action creates a check-in and sends its registration.
            // Later ZoneCheckInOutAction actions fall to the else branch and are only run as notification
            // tasks. Every action starts its own NotificationActionTask.
            if (action instanceof ZoneCheckInOutAction && newCheckIn == null) {
                CheckinBuilder checkinBuilder = CheckinBuilder.getInstance(context);
                newCheckIn = checkinBuilder.buildCheckin(checkIn);
                new FencesCheckInTask(context, newCheckIn).start();

            } else {
                if (action instanceof ApplicationNotificationAction) {
                    // Notify application listeners
                    Map<String, String> data = ((ApplicationNotificationAction) action).getCustomData();
                    
                    ServiceManager serviceManager = ServiceManager.getInstance(context);                    
                    List<ApplicationNotificationListener> listeners = serviceManager.getApplicationNotificationListeners();                  
                    
                    for (ApplicationNotificationListener listener : listeners) {
        				if (listener != null){
        					
                            if( checkIn.getEvent() != null ) {

                                BeaconInfo beaconInfo = RuleSetUtils.toBeaconInfo( checkIn.getEvent() );
                                Point point = checkIn.getEvent().getLocation().getPoint();
                                // For a beacon the listener gets the beacon's own position, -1.0
                                // for the two values not known here, and the current wall-clock
                                // time rather than the sighting time.
                                LocationInfo locationInfo = new LocationInfo(point.getLatitude(), point.getLongitude(), -1.0, -1.0, new Date().getTime());

                                listener.onCheckIntoBeacon(beaconInfo, checkIn.getZoneInfo(), locationInfo,
                                        checkIn.getProximity(), data, isEnabled);
                            } else {
                                LocationInfo locationInfo = new LocationInfo(location);
                                // Line-string fences are reported with the enabled flag FALSE,
                                // matching collectTriggeredZones, which does not register them as
                                // entries.
                                boolean fenceEnabled = isEnabled && !(checkIn.getFence().getGeometry() instanceof LineString );

                                listener.onCheckIntoFence(FenceInfoConverter.toFenceInfo( checkIn.getFence()) ,
                                        checkIn.getZoneInfo(), locationInfo, data, fenceEnabled);
                            }
        				}
        			}
                }
            }
        }

        return newCheckIn;
    }

    /**
     * Remove expired timestamps
     * @param time Measurement time
     */
    private void purgeExpired(long time) {
        if (!zoneTimestamps.isEmpty()) {
            // Expired timestamps
            for (Map.Entry<String, Long> entry : zoneTimestamps.entrySet()) {
                // Entries expire once the time reaches the stored value. Removing while iterating
                // is allowed because the map is a ConcurrentHashMap, whose iterators do not throw
                // on concurrent change.
                if (time >= entry.getValue()) {
                    zoneTimestamps.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * Fetch beacons whose areas match the current position within range defined by accuracy.
     * @param queryPoint Polar coordinates with accuracy
     * @return Beacons near the measurement point. Returns null if none found.
     */
    HashSet<Beacon> getNearbyBeacons(TrackedLocation queryPoint) {
        synchronized (lock) {
            HashSet<Beacon> beaconsInRange = null;
            double accuracyFilterRadius = queryPoint.getAccuracy() * getAccuracyFactor();
            double stableRange = getMinDistance();

            // The query radius is the accuracy plus the larger of the minimum distance and
            // accuracy times the factor. Example: accuracy 20 m, factor 1.5 and minimum 25 m give
            // 20 + max(25, 30) = 50 m.
            Circle queryCircle = new Circle(queryPoint.getPoint(), queryPoint.getAccuracy() + (stableRange > accuracyFilterRadius ? stableRange : accuracyFilterRadius));

            purgeExpired(queryPoint.getTimestamp());
            Collection<Geometry> hits = beaconIndex.findIntersecting(queryCircle);
            if ( hits != null) {
                for ( Geometry beaconGeo : hits) {

                    // Each hit geometry is compared by equals against every beacon entry of every
                    // zone, so the cost grows with hits times entries. A beacon shared by several
                    // zones is added once because the result is a set.
                    for ( RuleBeacon beaconZone : ruleSet) {

                        for ( RuleEntry beaconEntry : RuleSetUtils.getRuleSet( beaconZone )) {

                            if ( beaconEntry instanceof BeaconEntry ) {
                                Beacon beacon = ((BeaconEntry) beaconEntry).getBeacon();
                                if ( beacon.getGeometry().equals( beaconGeo ) ){
                                    if ( beaconsInRange == null ) {
                                        beaconsInRange = new HashSet<>();
                                    }
                                    beaconsInRange.add( beacon);
                                }
                            }
                        }
                    }
                }
            }
            // Null, not an empty set, when nothing is in range.
            return beaconsInRange;
        }
    }


    /**
     * Calculates the distance to the nearest fence
     * @param queryPoint Polar coordinates with accuracy
     * @return Distance to nearest geofence, -1 if no fences
     */
    double nearestFenceDistance(TrackedLocation queryPoint) {
        synchronized (lock) {
            double result = -1.0;

            lastTime = queryPoint.getTimestamp();
            Circle queryCircle = new Circle(queryPoint.getPoint(), queryPoint.getAccuracy());
            // Only the high accuracy index is consulted. With no high fences the result is -1 even
            // if low fences exist, and expired timestamps are not purged.
            if (highFenceIndex.size() == 0) {
                return result;
            }
            purgeExpired(queryPoint.getTimestamp());
            Geometry hit = highFenceIndex.findNearest(queryCircle);
            PlanarGeometryCalculator calculator = new PlanarGeometryCalculator();
            // Distance is measured from the accuracy circle, not the bare point, to the nearest
            // high fence.
            result = calculator.distance(queryCircle, hit);
            return result;
        }
    }

    /**
     * Checks a hit geometry against the rules
     * @param geometry Object satisfying point/circle query
     * @return TRUE if can be triggered
     */
    @Override
    public boolean accepts(Geometry geometry) {
        // Collect RuleBeacons for hit geometry
        ArrayList<Geometry> geometries = new ArrayList<Geometry>();
        geometries.add(geometry);
        // Grouping is done without the rule-satisfied filter, because the rules of each candidate
        // are checked one by one below.
        ArrayList<RuleSetHolder> matches = groupByGeometry(geometries, false);
        if (matches != null && matches.size() > 0) {
            // Check all RuleBeacons for the containing geometry
            Set<RuleBeacon> candidates = matches.get(0).getTimedRules();
            Iterator<RuleBeacon> itr = candidates.iterator();
            while (itr.hasNext()) {
                RuleBeacon candidate = itr.next();
                // Checks run in this order: pending timestamp, then rules, then the zone's enabled
                // state. Once a candidate is marked for removal the later checks are skipped.
                boolean remove = zoneTimestamps.containsKey(RuleSetUtils.getZoneId(candidate));
                if (!remove) {
                    if ( !allSatisfied(RuleSetUtils.getAllRules(candidate))) {
                        remove = true;
                    }
                }
                if ( !remove ) {
                    if (!isZoneEnabled(RuleSetUtils.getZoneId(candidate))) {
                        remove = true;
                    }
                }
                if (remove) {
                    itr.remove();
                }
            }
            // Removals only shrink the set held by this freshly built match. FALSE only when every
            // candidate was removed.
            return candidates.size() > 0;
        }
        // A geometry with no zone indexed under it is reported as triggerable.
        return true;
    }

    /**
     * Check is all rules define satisfied position
     * @param rules Rules to check against
     * @return TRUE if can be triggered
     */
    private boolean allSatisfied(Set<Rule> rules) {
        // An empty rule set counts as satisfied.
        if (rules != null && rules.size() == 0) {
            return true;
        }
        boolean result = true;
        for (Rule rule : rules) {
            // Once a rule fails, && short-circuits, so isSatisfied is not called on the remaining
            // rules.
            result = result && rule.isSatisfied();
        }
        return result;
    }

    /**
     * Re-evaluates the last known location when the flag is FALSE
     * @param accessGeofences FALSE to evaluate the last location
     */
    synchronized void refreshLastLocation(boolean accessGeofences) {
        // Only the rule-set evaluation is repeated. The checker run that onLocationChanged
        // performs afterwards is not.
        if (!accessGeofences && lastLocation != null) {
            persistence.evaluateFencesChangeSetTimestamp(lastLocation.getTimestamp());
            evaluateLocation(lastLocation, true);
        }
    }

    /**
     * Replaces the rule set and rebuilds the indexes and zone information.
     * @param ruleSet Updated rule set
     */
    void updateRuleSet(Set<RuleBeacon> ruleSet) {
        // Zone ids whose entries are already indexed
        ArrayList<String> handledZoneIds = new ArrayList<String>();
        synchronized (lock) {
            // Save rule store overwriting the previous one
            this.ruleSet = new HashSet<RuleBeacon>(ruleSet);
            this.hasBeaconRules = false;

            // Re-create zone index and clear spatial indexes
            spatialIndex = new ZoneIndex();
            // The indexes are cleared rather than replaced, so the listeners set in the
            // constructor stay attached.
            highFenceIndex.clear();
            lowFenceIndex.clear();
            beaconIndex.clear();

            boolean beaconEnabled = true;
            if (context != null) {
                beaconEnabled = PointEngine.getInstance(context).isBleSupported();
            }

            Iterator<RuleBeacon> zones = this.ruleSet.iterator();
            while (zones.hasNext()) {
                RuleBeacon zone = zones.next();
                Rule rule = zone.getRule();
                if (!beaconEnabled) {
                    if (rule instanceof BeaconEntry) {
                        // Remove a lonely beacon
                        zones.remove();
                        continue;
                    }
                    // Remove Beacon associated rules
                    pruneBeaconRules(rule);
                }

                // Register rule criteria listeners
                registerRuleListeners(zone.getRule());

                Set<RuleEntry> set = RuleSetUtils.getRuleSet(zone);
                // Every RuleBeacon is added to the zone index, while the spatial indexes below
                // receive each zone name's geometries only once.
                indexZoneGeometries(set, zone);
                
                // Add fence and beacon geometries to the spatial indexes
                String zoneId = RuleSetUtils.getZoneId(zone);
                String zoneDescription = RuleSetUtils.getDescription(zone);
                // Several RuleBeacons can share a zone name. Only the first one met adds its fence
                // and beacon geometries, so geometries present only in later ones with that name
                // are not indexed spatially.
                if (!handledZoneIds.contains(zoneId)) {
                    for (RuleEntry entry : set) {
                        if (entry instanceof FenceEntry) {
                            FenceEntry fenceEntry = (FenceEntry) entry;
                            Fence fenceToStore = fenceEntry.getFence();
                            Geometry geometry = fenceToStore.getGeometry();

                            // A fence with no accuracy set is treated as High.
                            if (fenceToStore.getAccuracy() == Fence.Accuracy.High ||
                                fenceToStore.getAccuracy() == null) {
                                highFenceIndex.add(geometry);
                            } else if (fenceToStore.getAccuracy() == Fence.Accuracy.Low) {
                                lowFenceIndex.add(geometry);
                            }

                            SessionLogger.logData("SDK_Fence_Info, geometry=" + GeoJsonWriter.toGeoJson(geometry, zoneId, zoneDescription), context, false, true);
                        } else if (entry instanceof BeaconEntry) {
                            // With beacons turned off no beacon geometry is indexed, so
                            // getNearbyBeacons finds none.
                            if (beaconEnabled) {
                                Beacon beaconToStor = ((BeaconEntry) entry).getBeacon();
                                Geometry geometry = beaconToStor.getGeometry();

                                beaconIndex.add(geometry);
                            }
                        }
                    }
                    // Do not update the same zone twice
                    handledZoneIds.add(zoneId);
                }
            }
            ArrayList<String> disabledZones = null;
            if (context != null) {
                disabledZones = DatabaseStore.getInstance(context).getDisabledZones();
            } else {
                disabledZones = new ArrayList<String>();
            }


            // Save zones details for the status listeners
            ZoneInfo zoneInfo;
            zoneInfos.clear();
            
            for (RuleBeacon zone : this.ruleSet) {
                ZoneCheckInOutAction pointAction = RuleSetUtils.getPointRule(zone);

                // zoneInfos.contains relies on ZoneInfo.equals to skip a zone already listed.
                zoneInfo = new ZoneInfo(pointAction.getZoneId());
                if (!zoneInfos.contains(zoneInfo)) {
                    zoneInfo.setZoneName(pointAction.getZoneName());
                    zoneInfo.setDescription(pointAction.getZoneDescription());
                    zoneInfo.setCheckOut(pointAction.isCheckOut());

                    Set<RuleEntry> set = RuleSetUtils.getRuleSet(zone);

                    for (RuleEntry entry : set) {
                        if (entry instanceof FenceEntry) {
                            Fence geofence = ((FenceEntry) entry).getFence();
                            zoneInfo.addFence(FenceInfoConverter.toFenceInfo(geofence));

                        } else if (entry instanceof BeaconEntry) {

                            Beacon beacon = ((BeaconEntry) entry).getBeacon();

                            // Beacons without a UUID are not listed and do not set hasBeaconRules.
                            if (beacon.getProximityUuid() != null && beacon.getProximityUuid().toString().length() > 0) {
                                BeaconInfo beaconInfo = RuleSetUtils.toBeaconInfo(beacon);
                                zoneInfo.addBeacon(beaconInfo);
                                this.hasBeaconRules = true;
                            }
                        } 
                    }

                    // Disabled state is reapplied from the database, because zoneInfos is rebuilt
                    // from scratch on each update.
                    if (disabledZones.contains(pointAction.getZoneId())) {
                        zoneInfo.disableZone();
                    }
                    zoneInfos.add(zoneInfo);
                }
            }

            if (context != null) {
                ServiceManager.getInstance(context).setZoneInfos(zoneInfos);

				ServiceManager serviceManager = ServiceManager.getInstance(context);                    
                List<ServiceStatusListener> listeners = serviceManager.getServiceStatusListeners();
                
                for (ServiceStatusListener listener : listeners) {
					// Listeners are called while the lock is held.
					listener.onRuleUpdate(this.zoneInfos);
				}
            }

            // Register rules to geofence checking service
            checkoutEngine.checkOutForRegions(this.ruleSet, zoneTimestamps);

            SessionLogger.logData("SDK_Ruleset_End," + " rules=" + this.ruleSet.size()
                    + " fencesHigh=" + highFenceIndex.size() + " fencesLow=" + lowFenceIndex.size(),
                    context, true, true);
        }
    }

    /**
     * Prunes Beacon rules from provided rule
     * @param rule To process
     */
    private void pruneBeaconRules(Rule rule) {

        if ( rule instanceof CompositeRule ) {
            // Nested composite and proportion rules are pruned recursively. Inside a proportion
            // rule only direct BeaconEntry children are removed.
            Iterator<Rule> maybePruneIterator = ((CompositeRule) rule).getRules().iterator();
            while (maybePruneIterator.hasNext() ) {
                Rule maybePrune = maybePruneIterator.next();
                if ( maybePrune instanceof BeaconEntry) {
                    maybePruneIterator.remove();
                } else if ( maybePrune instanceof CompositeRule || maybePrune instanceof ProportionTimeRule) {
                    pruneBeaconRules(maybePrune);
                }
            }
        } else if ( rule instanceof ProportionTimeRule ) {
            Iterator<Rule> maybePruneIterator = ((ProportionTimeRule) rule).getRules().iterator();
            while (maybePruneIterator.hasNext() ) {

                if ( maybePruneIterator.next() instanceof BeaconEntry ) {
                    maybePruneIterator.remove();
                }
            }
        }
    }

    /**
     * Adds the fence geometries and beacons of the rule entries to the zone index.
     * @param ruleEntries
     * Rule Set
     * @param zone
     * associated to the current rule Set
     */
    private void indexZoneGeometries(Set<RuleEntry> ruleEntries, RuleBeacon zone) {
        for (RuleEntry ruleEntry : ruleEntries) {
            // Index fence geometries
            if (ruleEntry instanceof FenceEntry) {
                Fence plainGeofence = ((FenceEntry) ruleEntry).getFence();
                Geometry geometryToStore = plainGeofence.getGeometry();
                spatialIndex.addGeometry(geometryToStore, zone);
            } else if (ruleEntry instanceof BeaconEntry) {
                Beacon entryBeacon = ((BeaconEntry) ruleEntry).getBeacon();

                spatialIndex.addBeacon(entryBeacon, zone);
            }
        }
    }

    /**
     * Groups ZoneMatches by zone name for the given fence geometries
     * @param geometries Matching rule fences
     * @param checkForEnabledFences TRUE to only include zones whose rule is satisfied
     * @return Collection of zone matches with domain rules, fences and actions
     */
    private ArrayList<RuleSetHolder> groupByGeometry(Collection<Geometry> geometries, boolean checkForEnabledFences) {

        // Matches grouped by zone name
        Map<String, RuleSetHolder> groups = new HashMap<String, RuleSetHolder>();
        String key = "";
        RuleSetHolder match = null;

        // For each matching geometry
        for (Geometry geometry : geometries) {
            // Zones indexed under the geometry
            Set<RuleBeacon> candidateEntries = spatialIndex.findByGeometry(geometry);
            for (RuleBeacon candidateZone : candidateEntries) {
                // Match rules to fences
                Set<RuleEntry> candidateRules = RuleSetUtils.getRuleSet(candidateZone);
                for (RuleEntry candidateRule : candidateRules) {
                    // Check if we have fence
                    if (candidateRule instanceof FenceEntry) {
                        Geometry fenceGeometry = ((FenceEntry) candidateRule).getFence()
                                        .getGeometry();
                        // This is an identity comparison: a hit must be the same Geometry instance
                        // stored in the fence. The fence indexes are filled from
                        // fence.getGeometry(), which keeps this true.
                        if (fenceGeometry == geometry) {
                            if (!checkForEnabledFences || candidateZone.getRule().isSatisfied()) {
                                // Get or create the match for the zone name
                                key = RuleSetUtils.getZoneId(candidateZone);
                                if (groups.containsKey(key)) {
                                    match = groups.get(key);
                                } else {
                                    match = new RuleSetHolder();
                                    // The flag is fixed when each group's match is created.
                                    match.setEvaluated(checkForEnabledFences);
                                }

                                match.addRule(candidateRule);
                                match.addTimedRule(candidateZone);
                                match.addSpatialObject(candidateRule.getSpatialObject());

                                groups.put(key, match);
                            }
                        }
                    }
                }
            }
        }

        return new ArrayList<RuleSetHolder>(groups.values());
    }


    /**
     * Groups ZoneMatches by zone name for the given beacon sightings
     * @param beacons Matching rule beacons
     * @param checkForEnabledBeacons TRUE to only include zones whose rule is satisfied
     * @return Collection of zone matches with domain rules, beacons and actions
     */
    private ArrayList<RuleSetHolder> groupByBeacon(Collection<BeaconDetection> beacons, boolean checkForEnabledBeacons) {

        // Matches grouped by zone name
        Map<String, RuleSetHolder> groups = new HashMap<String, RuleSetHolder>();
        String key = "";
        RuleSetHolder match = null;

        // For each matching beacon
        for (BeaconDetection sighting : beacons) {
            // Zones indexed under the beacon
            Set<RuleBeacon> candidateEntries = spatialIndex.findByBeacon(sighting.getBeacon());
            for (RuleBeacon candidateZone : candidateEntries) {
                // Match rules to beacons
                Set<RuleEntry> candidateRules = RuleSetUtils.getRuleSet(candidateZone);
                for (RuleEntry candidateRule : candidateRules) {
                    // Check if we have beacon
                    if (candidateRule instanceof BeaconEntry) {
                    	Beacon candidateBeacon = ((BeaconEntry) candidateRule).getBeacon();
                    	
                        // This is an identity comparison: a sighting matches only if it carries
                        // the very Beacon instance held by the rule entry.
                        if (candidateBeacon == sighting.getBeacon()) {
                            if (!checkForEnabledBeacons || candidateZone.getRule().isSatisfied()) {
                                // Get or create the match for the zone name
                                key = RuleSetUtils.getZoneId(candidateZone);
                                if (groups.containsKey(key)) {
                                    match = groups.get(key);
                                } else {
                                    match = new RuleSetHolder();
                                    match.setEvaluated(checkForEnabledBeacons);
                                }

                                match.addRule(candidateRule);
                                match.addTimedRule(candidateZone);
                                match.addSpatialObject(candidateRule.getSpatialObject());

                                groups.put(key, match);
                            }
                        }
                    }
                }
            }
        }

        return new ArrayList<RuleSetHolder>(groups.values());
    }

    /**
     * Checks whether a zone is enabled
     * @param zoneId Zone identifier
     * @return TRUE if the zone is known and enabled
     */
    private boolean isZoneEnabled(String zoneId) {
        ZoneInfo zone = findZoneInfo(zoneId);
        // Unknown zones count as disabled.
        return zone != null ? zone.isZoneEnabled() : false;
    }

    /**
     * Finds and returns zone info matching zoneId
     * @param zoneId identifier to match
     * @return zoneInfo if found, null otherwise
     */
    ZoneInfo findZoneInfo(String zoneId) {
        ZoneInfo result = null;
        for (ZoneInfo zone : zoneInfos) {
            if (zone.getZoneId().equals(zoneId)) {
                result = zone;
                break;
            }
        }
        return result;
    }

    /**
     * TRUE if any beacon based rules
     * @return flag
     */
    boolean hasBeaconRules() {
        return hasBeaconRules;
    }

    /**
     * Collect last checked fences
     * @param geometries Matching geometries
     */
    private void collectFences(Collection<Geometry> geometries) {
        // A new set replaces the old one, so a reference to the previous set keeps its contents.
        fences = new HashSet<Fence>();
        if (geometries != null) {
            for (Geometry geo : geometries) {
                Set<RuleBeacon> objects = spatialIndex.findByGeometry(geo);
                for (RuleBeacon zone : objects) {
                    Set<RuleEntry> entries = RuleSetUtils.getRuleSet(zone);
                    for (RuleEntry entry : entries) {
                        if (entry instanceof FenceEntry) {
                            FenceEntry fenceEntry = (FenceEntry) entry;
                            // Identity match as in groupByGeometry, so only fences whose own
                            // geometry was hit are collected.
                            if (fenceEntry.getFence().getGeometry() == geo) {
                                fences.add(fenceEntry.getFence());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collect last checked beacons
     *
     * @param beacons Matching beacons
     */
    private void setBeacons(Collection<BeaconDetection> beacons) {

        // Replaces the set instead of clearing it. The argument must not be null.
        this.beacons = new HashSet<>();
        this.beacons.addAll(beacons);

    }

    /**
     * Register listeners to criterias
     *
     * @param rule Top level rule
     */
    private void registerRuleListeners(Rule rule) {
        if (rule != null) {
            if (rule instanceof CompositeRule) {
                // Composite rules are walked recursively; time rules get the time provider and
                // their children are visited below.
                for (Rule criterion : ((CompositeRule) rule).getRules()) {
                    registerRuleListeners(criterion);
                }
            } else if (rule instanceof FenceEntry) {
                ((FenceEntry) rule).setCriterionProvider(RuleType.Fences.toString(), fenceListener);
            } else if (rule instanceof BeaconEntry) {
                ((BeaconEntry) rule).setCriterionProvider(RuleType.Beacons.toString(), beaconListener);
            } else if (rule instanceof ProportionTimeRule) {
                ((ProportionTimeRule) rule).setCriterionProvider(RuleType.Time.toString(), timeListener);
            } else if (rule instanceof IntervalTimeRule) {
                ((IntervalTimeRule) rule).setCriterionProvider(RuleType.Time.toString(), timeListener);
            } else if (rule instanceof DurationRule) {
                ((DurationRule) rule).setCriterionProvider(RuleType.Time.toString(), timeListener);
            } else if (rule instanceof OrderedTimeRule) {
                ((OrderedTimeRule) rule).setCriterionProvider(RuleType.Time.toString(), timeListener);
            } else if (rule instanceof BearingRule) {
                ((BearingRule) rule).setCriterionProvider(RuleType.Bearing.toString(), bearingListener);
            } else if (rule instanceof SpeedRule) {
                ((SpeedRule) rule).setCriterionProvider(RuleType.Speed.toString(), speedListener);
            }
            if (rule instanceof TimeRule) {
                for (Rule criterion : ((TimeRule) rule).getRules()) {
                    registerRuleListeners(criterion);
                }
            }
        }
    }

    /**
     * Accesses expiration timestamps
     * @return Current expiration timestamps
     */
    public Map<String, Long> getZoneTimestamps() {
        return zoneTimestamps;
    }

    /**
     * Rule set accessor
     * @return Current rule set
     */
    Set<RuleBeacon> getRuleSet() {
        return ruleSet;
    }

    /**
     * Disables zone triggering
     * @param zoneId Identifier of the zone to search for
     * @param disabled If TRUE disable to zone triggering
     */
    void setZoneDisabled(String zoneId, boolean disabled) {
        // Set dis-/enabled context for the respective zone
        for (ZoneInfo zone : zoneInfos) {
            // zoneId must not be null. The database entry is written whether or not the zone is in
            // zoneInfos.
            if (zoneId.equals(zone.getZoneId())) {
                if (disabled) {
                    zone.disableZone();
                } else {
                    zone.enableZone();
                }

                // Reset the change timestamp
                FenceSetChangeTracker.getInstance(context).resetTimestamp();
                break;
            }
        }

        if (context != null) {
            try {
                if (disabled) {
                    DatabaseStore.getInstance(context).saveDisabledZone(zoneId);
                } else {
                    DatabaseStore.getInstance(context).deleteDisabledZone(zoneId);
                }
            } catch (StorageException err) {
                Log.e(TAG, "setZoneDisableByApplication(): " + err);
            }
        }
    }

    private double getAccuracyThreshold () {
        return PointEngine.getInstance(context).getConfig().getAccuracyThreshold();
    }

    private double getHighAccuracyThreshold () {
        return PointEngine.getInstance(context).getConfig().getHighAccuracyThreshold();
    }


    private double getAccuracyFactor() {
        return PointEngine.getInstance(context).getConfig().getAccuracyFactor();
    }

    private double getMinDistance() {
        return PointEngine.getInstance(context).getConfig().getMinDistance();
    }

    private boolean isHighAccuracyEnabled() {
        // Without a context, high accuracy mode is assumed.
        return context != null ? PointService.getInstance(context).isInMode(SdkMode.HIGH) : true;
    }
}
