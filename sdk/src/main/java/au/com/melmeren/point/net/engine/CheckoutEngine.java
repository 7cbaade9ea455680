/*
 * Decides when the device leaves the fences and beacons it is checked in to, and sends the check
 * out. Stored check-ins are loaded as bare CheckInNotifications when the engine is built, and
 * checkOutForRegions binds them to the current rules; any that find no rule are checked out using
 * the passive last-known fix. Location samples enter through checkOutByLocation, which counts
 * consecutive misses per fence, and lost beacons enter through checkOutByBeacons. A committed
 * check out starts a FencesCheckInTask, deletes the stored record and calls the application
 * listeners, while an uncommitted call only removes the record from memory and returns its timed
 * rules.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import au.com.melmeren.application.model.action.ApplicationNotificationAction;
import au.com.melmeren.application.model.action.notification.CheckInNotification;
import au.com.melmeren.application.model.action.notification.CheckOutNotification;
import au.com.melmeren.application.model.rule.entry.BeaconEntry;
import au.com.melmeren.application.model.rule.criterion.FenceEntry;
import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.application.model.beacon.BeaconDetection;
import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.geo.distance.GeometryCalculator;
import au.com.melmeren.geo.distance.PlanarGeometryCalculator;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.rules.model.zone.RuleBeacon;
import au.com.melmeren.rules.model.rule.RuleEntry;
import au.com.melmeren.point.ApplicationNotificationListener;
import au.com.melmeren.point.net.engine.filter.TrackedLocation;
import au.com.melmeren.point.net.engine.support.FenceInfoConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CheckoutEngine handles the processing of fence check out and beacon check out.
 * TrackedLocations are processed in checkOutByLocation() to see if any fence is being exited, lost beacons are
 * processed in checkOutByBeacons() to see if any beacon is being exited.
 * When a fence or beacon is exited it's removed from the checkout collection; when committed, the check out is sent
 * and the application is notified.
 */

final class CheckoutEngine {

    // Tag for logging localized to this class
    private static final String logTag = CheckoutEngine.class.getSimpleName();

    /**
     * Shared engine, created lazily by getInstance and set back to null by clear.
     */
    private static CheckoutEngine instance = null;
    private Context context;
    /**
     * Fence check-ins; a complete holder is expected to have a FenceEntry as its first rule and a
     * Fence as its first spatial object, because both are cast that way later.
     */
    private ArrayList<RuleSetHolder> checkoutFences = null;
    /**
     * Beacon check-ins; a complete holder is expected to have a BeaconEntry as its first rule and
     * a Beacon as its first spatial object.
     */
    private ArrayList<RuleSetHolder> checkoutBeacons = null;
    /**
     * Serializes every DatabaseStore read and write of check-out records made by this engine.
     */
    private Object lock = new Object();

    /**
     * Consecutive non-intersecting samples needed before a fence check out is tested, and also the
     * number of accurate fixes that refresh lastStableTime in updateStableState.
     */
    private final int checkoutAttemptLimit = 5;
    private int stableLocationCount = 0;
    /**
     * Multiplier on the fix accuracy; an accuracy of 20 m gives a radius-based check-out distance
     * of 80 m.
     */
    private final double radiusFactor = 4.0;
    /**
     * Consecutive misses per fence rule; reset to 0 on an intersecting sample or a failed distance
     * test, and removed once the fence is checked out.
     */
    private Map<RuleEntry, Integer> fenceAttemptCounts = null;
    /**
     * shouldCheckOut measures elapsed time from this timestamp.
     */
    private long lastStableTime = 0;
    /**
     * 1440 minutes is 24 hours; checkOutUsingLastKnownLocation compares it with the minutes from
     * the check-in's creation to the last known fix.
     */
    private final double maxLocationAgeMinutes = 1440;

    /**
     * checkOutFences passes this sample to checkOutFromFence as the time of the check out.
     */
    private TrackedLocation currentLocation = null;

    /**
     * Builds the attempt map before loading records, so the map exists as soon as the engine does.
     */
    private CheckoutEngine(Context c) {
        this.context = c;
        fenceAttemptCounts = new ConcurrentHashMap<RuleEntry, Integer>();
        initCheckoutRecords();
    }

    /**
     * The context is used only on the first call; later calls return the existing engine whatever
     * context they pass.
     */
    public static CheckoutEngine getInstance(Context context) {
        if (instance == null) {
            instance = new CheckoutEngine(context);
        }
        return instance;
    }

    /**
     * After this, the next getInstance builds a new engine that reloads check-ins from storage.
     */
    void clear() {
        if (checkoutFences != null) {
            checkoutFences.clear();
            checkoutFences = null;
        }
        if (checkoutBeacons != null) {
            checkoutBeacons.clear();
            checkoutBeacons = null;
        }
        if (fenceAttemptCounts != null) {
            fenceAttemptCounts.clear();
            fenceAttemptCounts = null;
        }
        instance = null;
    }

    /**
     * Fences are tested only when some are checked in, the SDK is in high-accuracy mode and the
     * fix is within the configured accuracy threshold. With a threshold of 50 and an accuracy of
     * 65, nothing is tested and the attempt counts stay as they were. Returns null when no fence
     * is checked out.
     */
    ArrayList<RuleBeacon> checkOutByLocation(TrackedLocation location, boolean commit){
        ArrayList<RuleBeacon> checkOutList = null;

        SessionLogger.logData( "COE verifyCheckOut(): fences in checkout: " + (checkoutFences == null ? " is null" : checkoutFences.size()), context, false, true);

        // Stored before the filter, so it always holds the latest sample even when that sample is
        // too inaccurate to be tested.
        this.currentLocation = location;

        if (checkoutFences != null && !checkoutFences.isEmpty() && isHighAccuracyEnabled() && location.getAccuracy() <= getAccuracyThreshold()) {
            checkOutList = checkOutFences(new Circle(location.getPoint(), location.getAccuracy()), location.getTimestamp(), location.getProviderName(), commit);
        }

        return checkOutList;
    }

    /**
     * A complete beacon record whose beacon equals a lost detection's beacon has its timed rules
     * added to the result and is removed from the list. With commit it is also sent and the
     * listeners are notified, using the given location's time as the check-out time. Returns null
     * when nothing matches.
     */
    ArrayList<RuleBeacon> checkOutByBeacons(Collection<BeaconDetection> detections, Location location, boolean commit){

        ArrayList<RuleBeacon> checkOutList = null;

        SessionLogger.logData( "COE onBeaconsLost(): beacons in checkout: " + (checkoutBeacons == null ? " is null" : checkoutBeacons.size()), context, false, true);

        if (checkoutBeacons != null ) {
            Iterator<RuleSetHolder> iterator = checkoutBeacons.iterator();
            while (iterator.hasNext()) {
                RuleSetHolder rb = iterator.next();
                // Records not yet bound by checkOutForRegions have no rules and are skipped.
                if (rb.isComplete()){
                    // A complete beacon record is expected to hold a BeaconEntry as its first
                    // rule.
                    BeaconEntry beaconEntry = (BeaconEntry) rb.getRules().iterator().next();
                    if (beaconEntry != null){
                        Beacon beacon = beaconEntry.getBeacon();
                        if (beacon != null) {
                            for (BeaconDetection detection : detections) {
                                if (detection.getBeacon().equals(beacon)) {
                                    SessionLogger.logData("SDK_Beacon_Checkout," + beacon.getName() + "," + beacon.getID(), context, false, true);
                                    if(checkOutList == null){
                                        checkOutList = new ArrayList<>();
                                    }
                                    checkOutList.addAll(rb.getTimedRules());
                                    if (commit) {
                                        checkOutFromBeacon(rb, new TrackedLocation(location));
                                    }
                                    // Removal happens whether or not commit is set, so an
                                    // uncommitted call still drops the record from memory.
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }
            }
        }

        return checkOutList;
    }

    /**
     * The method is synchronized on the engine, so two location samples cannot update the same
     * attempt counts at the same time.
     */
    private synchronized ArrayList<RuleBeacon> checkOutFences(Circle sample, long sampleTimestamp, String provider, boolean commit){
        ArrayList<RuleBeacon> checkOutList = null;
        if (checkoutFences != null) {
            Iterator<RuleSetHolder> iterator = checkoutFences.iterator();
            while (iterator.hasNext()) {
                RuleSetHolder rf = iterator.next();
                //Check out validation
                if(rf.isComplete()){
                    // The first rule is used as the key in fenceAttemptCounts and is cast to
                    // FenceEntry for logging.
                    RuleEntry rule = rf.getRules().iterator().next();
                    //Get geometry to be tested
                    Geometry geometry = rf.getSpatialObjects().iterator().next().getGeometry();
                    //Test intersection
                    GeometryCalculator geometryCalculator = new PlanarGeometryCalculator();
                    // The sample is a circle centred on the fix with the accuracy as its radius,
                    // so any overlap with the fence counts as still inside.
                    boolean isIntersected = geometryCalculator.intersects(geometry, sample);

                    SessionLogger.logData("COE is Intersecting: " + ((FenceEntry) rule).getFence().getName() + " => " + isIntersected, context, false, true);

                    // if no intersection then you must check out
                    if (!isIntersected) {
                        // Counts consecutive misses; after five samples outside the fence in a
                        // row, the count reaches checkoutAttemptLimit.
                        int count = 0;
                        if (fenceAttemptCounts.containsKey(rule)) {
                            count = fenceAttemptCounts.get(rule);
                        }
                        count++;

                        fenceAttemptCounts.put(rule, count);

                        SessionLogger.logData("COE Fence attempt count: " + fenceAttemptCounts.get(rule), context, false, true);

                        if (count >= checkoutAttemptLimit) {
                            boolean shouldCheckOut = false;
                            double minDistanceForCheckout = 0;
                            double configCheckoutDistance = getMinCheckoutDistance();
                            double distance = geometryCalculator.distance(sample, geometry);
                            // The distance is measured from the sample circle to the fence
                            // geometry.
                            double radiusBasedCheckoutDistance = sample.getRadius() * radiusFactor;

                            //default checkout distance:
                            if (configCheckoutDistance > radiusBasedCheckoutDistance) {
                                minDistanceForCheckout = configCheckoutDistance;
                            } else {
                                minDistanceForCheckout = radiusBasedCheckoutDistance;
                            }

                            SessionLogger.logData("COE minDistanceForCheckout: " + minDistanceForCheckout, context, false, true);

                            // Without commit, the distance test is skipped and the fence is
                            // reported as soon as the miss limit is reached.
                            if (!commit) {
                                shouldCheckOut = true;
                            } else if (commit && distance >= minDistanceForCheckout) {
                                shouldCheckOut = true;
                            }

                            if (shouldCheckOut) {
                                SessionLogger.logData( "SDK_Fence_Checkout," + ((FenceEntry) rule).getFence().getName() + "," + ((FenceEntry) rule).getFence().getID() + "," + minDistanceForCheckout + "," + distance, context, false, true);
                                if(checkOutList == null){
                                    checkOutList = new ArrayList<>();
                                }
                                checkOutList.addAll(rf.getTimedRules());
                                if (commit) {
                                    checkOutFromFence(rf, this.currentLocation);
                                }
                                // Removed from the map so that a later check-in to the same rule
                                // starts counting again from zero.
                                fenceAttemptCounts.remove(rule);
                                iterator.remove();
                            } else {
                                // Too close to the fence: the count returns to 0, so another five
                                // misses are needed before the distance is tested again.
                                resetAttemptCount(rule);
                            }
                        }
                    } else {
                        // Any intersecting sample breaks the run of misses.
                        resetAttemptCount(rule);
                    }
                }
            }
        }
        return checkOutList;
    }

    /**
     * Stores 0 rather than removing the key, so the rule stays in the map.
     */
    private void resetAttemptCount(RuleEntry rule) {
        fenceAttemptCounts.put(rule, 0);
    }

    /**
     * Duration is the number of minutes from the check-in's creation to the location timestamp,
     * rounded up; 90 seconds gives 1.5, which becomes 2.
     */
    private void checkOutFromFence(RuleSetHolder record, TrackedLocation location) {

        long timeInside = record.getRuleSetInfo().getCreationDate().getTime();
        int duration = (int) Math.ceil((location.getTimestamp() - timeInside) / (1000.0f * 60.0f));

        CheckOutNotification checkoutRequest = new CheckOutNotification();
        CheckInNotification ruleInfo = record.getRuleSetInfo();
        if (ruleInfo != null) {
            // The check out refers to the check-in by its id and is timestamped with the
            // location's time.
            checkoutRequest.setCheckInNotificationId(ruleInfo.getCheckInNotificationId());
            checkoutRequest.setCheckOutTime(new Date(location.getTimestamp()));
            checkoutRequest.setCreationDate(new Date(location.getTimestamp()));

            //Send checkout
            FencesCheckInTask t = new FencesCheckInTask(context, checkoutRequest);
            // The request is sent on its own task, so this method does not wait for the network.
            t.start();
        }

        //delete checkout
        deleteRecord(record);

        // alert application
        if (ruleInfo != null && record != null && record.isComplete()) {
            // The zone is looked up from the check-in's zone id in GeoRuleEngine.
            ZoneInfo zoneInfo = GeoRuleEngine.getInstance(context).findZoneInfo(ruleInfo.getZoneId());
            // The first spatial object of a complete fence record is cast to Fence.
            Fence fence = (Fence) record.getSpatialObjects().iterator().next();
            CopyOnWriteArrayList<ApplicationNotificationListener> listeners = ServiceManager.getInstance(context).getApplicationNotificationListeners();

            // Each listener gets one callback per timed rule that has an ApplicationNotificationAction.
            // Rules that do not convert are silently skipped.
            for (RuleBeacon rule : record.getTimedRules()) {
                ApplicationNotificationAction checkoutInfo = RuleSetUtils.toCheckoutInfo(rule);
                if (checkoutInfo != null) {
                    Iterator<ApplicationNotificationListener> iter = listeners.iterator();
                    while (iter.hasNext()) {
                        ApplicationNotificationListener listener = iter.next();
                        // Each listener receives the fence, the zone, the duration in minutes and
                        // the custom data of the rule's check-out action.
                        listener.onCheckedOutFromFence(FenceInfoConverter.toFenceInfo(fence), zoneInfo,
                                duration, checkoutInfo.getCustomData());
                    }
                }
            }
        }
    }

    /**
     * Beacon version of checkOutFromFence. It builds the same request and duration, and calls
     * onCheckedOutFromBeacon with a BeaconInfo built once, before the loop.
     */
    private void checkOutFromBeacon(RuleSetHolder record, TrackedLocation location) {

        long timeInside = record.getRuleSetInfo().getCreationDate().getTime();
        int duration = (int) Math.ceil((location.getTimestamp() - timeInside) / (1000.0f * 60.0f));

        CheckOutNotification checkoutRequest = new CheckOutNotification();
        CheckInNotification ruleInfo = record.getRuleSetInfo();
        if (ruleInfo != null) {
            checkoutRequest.setCheckInNotificationId(ruleInfo.getCheckInNotificationId());
            checkoutRequest.setCheckOutTime(new Date(location.getTimestamp()));
            checkoutRequest.setCreationDate(new Date(location.getTimestamp()));

            FencesCheckInTask t = new FencesCheckInTask(context, checkoutRequest);
            t.start();
        }

        //delete check in
        deleteRecord(record);
        // alert application
        if (ruleInfo != null && record != null && record.isComplete()) {
            ZoneInfo zoneInfo = GeoRuleEngine.getInstance(context).findZoneInfo(ruleInfo.getZoneId());
            // The first spatial object of a complete beacon record is cast to Beacon.
            Beacon beacon = (Beacon) record.getSpatialObjects().iterator().next();
            BeaconInfo beaconInfo = RuleSetUtils.toBeaconInfo(beacon);
            CopyOnWriteArrayList<ApplicationNotificationListener> listeners = ServiceManager.getInstance(context).getApplicationNotificationListeners();

            for (RuleBeacon rule : record.getTimedRules()) {
                ApplicationNotificationAction checkoutInfo = RuleSetUtils.toCheckoutInfo(rule);
                if (checkoutInfo != null) {
                    Iterator<ApplicationNotificationListener> iter = listeners.iterator();
                    while (iter.hasNext()) {
                        ApplicationNotificationListener listener = iter.next();
                        listener.onCheckedOutFromBeacon(beaconInfo, zoneInfo,
                                duration, checkoutInfo.getCustomData());
                    }
                }
            }
        }
    }

    /**
     * Also persisted, so that initCheckoutRecords reloads the check-in after the engine is
     * rebuilt.
     */
    void addCheckoutFence(RuleSetHolder rf) {
        SessionLogger.logData( "COE addCheckoutFence()", context, false, true);
        checkoutFences.add(rf);
        saveRecord(rf);
    }

    void addCheckoutBeacon(RuleSetHolder rb) {
        SessionLogger.logData( "COE addCheckoutBeacon()", context, false, true);
        checkoutBeacons.add(rb);
        saveRecord(rb);
    }

    /**
     * True when fences are checked in and at least the configured check-out duration has passed
     * since lastStableTime. With a 60-second setting (60,000 ms), a fix 45 seconds after
     * lastStableTime returns false.
     */
    boolean shouldCheckOut(TrackedLocation location) {

        // Runs first, so a fix that completes a stable run moves lastStableTime to its own
        // timestamp before the comparison is made.
        updateStableState(location);

        return checkoutFences.size() > 0 && (location.getTimestamp() - lastStableTime) >= getMinCheckoutDuration();
    }

    private void updateStableState(TrackedLocation location) {
        if (!isHighAccuracyEnabled()) {
            // ignore the location if high accuracy is disabled
            stableLocationCount = 0;
        } else if (checkoutFences.isEmpty()) {
            // With no fences, lastStableTime follows every fix, so the duration counts from
            // roughly when the first fence was added.
            lastStableTime = location.getTimestamp();
            stableLocationCount = 0;
        } else if (location.getAccuracy() <= getAccuracyThreshold()) {
            // Inaccurate fixes leave the count unchanged rather than resetting it; every fifth
            // accurate fix refreshes lastStableTime and starts the count again.
            stableLocationCount++;
            if (stableLocationCount >= checkoutAttemptLimit) {
                lastStableTime = location.getTimestamp();
                stableLocationCount = 0;
            }
        }
    }

    /**
     * Does nothing without a context; if a StorageException is thrown, it is printed and the
     * record is kept only in memory.
     */
    private void saveRecord(RuleSetHolder record) {
        if (context == null) {
            return;
        }

        synchronized (lock) {
            try {
                DatabaseStore.getInstance(context).saveCheckout(record.getRuleSetInfo());
            }
            catch (StorageException e) {
                e.printStackTrace();
            }
        }
    }

    private void deleteRecord(RuleSetHolder record) {
        if (context == null) {
            return;
        }

        synchronized (lock) {
            // Storage is keyed by the check-in notification id.
            DatabaseStore.getInstance(context).deleteCheckout(record.getRuleSetInfo().getCheckInNotificationId());
        }
    }

    /**
     * Loaded holders carry only their CheckInNotification until checkOutForRegions binds rules and
     * spatial objects. A record with a fence id goes to fences even if it also has a beacon id. A
     * record with neither id is not loaded.
     */
    private void initCheckoutRecords() {

        // Created before the context check, so both lists exist even when nothing can be loaded.
        checkoutFences = new ArrayList<>();
        checkoutBeacons = new ArrayList<>();

        if (context != null) {
            synchronized (lock) {
                ArrayList<CheckInNotification> records = DatabaseStore.getInstance(context).getCheckouts();
                if (records != null && records.size() > 0) {
                    for (CheckInNotification record : records) {
                        RuleSetHolder ruleSetHolder = createRecord(record);
                        if (hasFenceRecord(ruleSetHolder)) {
                            checkoutFences.add(ruleSetHolder);
                        } else if (hasBeaconRecord(ruleSetHolder)) {
                            checkoutBeacons.add(ruleSetHolder);
                        }
                    }
                }
            }
        }

        SessionLogger.logData( "COE initCheckoutRecords(): checkOutFences=" + checkoutFences.size() + " checkOutBeacons=" + checkoutBeacons.size(), context, false, true);
    }

    /**
     * Rebinds the stored records to the rules passed in. For each matched record,
     * coordinatedExpirationTime receives the zone id mapped to the check-in's creation time plus
     * 24 hours; a later match in the same zone overwrites an earlier one. Records that stay
     * unbound are checked out with the last known location and removed.
     */
    void checkOutForRegions(Set<RuleBeacon> rules, Map<String,Long> coordinatedExpirationTime){

        // if no rules are checked out, no further work needs to be done
        if (checkoutFences.size() == 0 && checkoutBeacons.size() == 0) {
            return;
        }

        // reset all saved rules and rule groups to unbound state
        for (RuleSetHolder record : checkoutFences) {
            // Drops any earlier binding, so a record counts as complete only if it matches a rule
            // in this call.
            record.clear();
        }
        for (RuleSetHolder record : checkoutBeacons) {
            record.clear();
        }

        // map saved rules and rule groups to currently valid ones
        for (RuleBeacon rule : rules) {
            String region = RuleSetUtils.getZoneId(rule);
            for (RuleEntry subRule : RuleSetUtils.getRuleSet(rule)) {
                if (subRule instanceof FenceEntry) {
                    Fence fence = ((FenceEntry)subRule).getFence();
                    Iterator<RuleSetHolder> iterator = checkoutFences.iterator();
                    while(iterator.hasNext()) {
                        RuleSetHolder record = iterator.next();
                        // bindRecord runs for every rule containing this fence id, not only the
                        // first one.
                        if (hasFenceRecord(record) && record.getRuleSetInfo().getFenceId().equals(fence.getID())) {
                            bindRecord(record, rule, subRule, subRule.getSpatialObject());
                            // 24*3600*1000 is 86,400,000 ms, which is one day.
                            coordinatedExpirationTime.put(region, record.getRuleSetInfo().getCreationDate().getTime() + (24*3600*1000));
                        }
                    }
                }
                if (subRule instanceof BeaconEntry) {
                    Beacon beacon = ((BeaconEntry)subRule).getBeacon();
                    Iterator<RuleSetHolder> iterator = checkoutBeacons.iterator();
                    while(iterator.hasNext()) {
                        RuleSetHolder record = iterator.next();
                        if (hasBeaconRecord(record) && record.getRuleSetInfo().getBeaconId().equals(beacon.getID())) {
                            bindRecord(record, rule, subRule, subRule.getSpatialObject());
                            coordinatedExpirationTime.put(region, record.getRuleSetInfo().getCreationDate().getTime() + (24*3600*1000));
                        }
                    }
                }
            }
        }

        // check out the rules which have not been matched
        Iterator<RuleSetHolder> iterator = checkoutFences.iterator();
        while(iterator.hasNext()) {
            RuleSetHolder record = iterator.next();
            if (!record.isComplete()) {
                // The record is removed from the list even when checkOutUsingLastKnownLocation
                // sends nothing.
                checkOutUsingLastKnownLocation(record);
                iterator.remove();
            }
        }
        iterator = checkoutBeacons.iterator();
        while(iterator.hasNext()) {
            RuleSetHolder record = iterator.next();
            if (!record.isComplete()) {
                checkOutUsingLastKnownLocation(record);
                iterator.remove();
            }
        }
    }

    /**
     * Uses the passive provider's last fix and returns without action if there is no fix or no
     * creation date. The check out is sent only when that fix is less than 1440 minutes after the
     * check-in's creation; otherwise the stored record is left in place. Because the record is
     * unbound, the check-out methods send the request and delete the record but skip the listener
     * callbacks, which require a complete record.
     */
    private void checkOutUsingLastKnownLocation(RuleSetHolder record) {
        if (context == null || record == null || record.getRuleSetInfo() == null) {
            return;
        }

        CheckInNotification rule = record.getRuleSetInfo();
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            Location lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (lastLocation != null && rule.getCreationDate() != null) {
                TrackedLocation location = new TrackedLocation(lastLocation);
                long timeInside = rule.getCreationDate().getTime();
                int duration = (int)Math.ceil((location.getTimestamp() - timeInside) / (1000.0f * 60.0f));
                if (duration < maxLocationAgeMinutes) {
                    // A record with both a fence id and a beacon id is checked out as both.
                    if (hasFenceRecord(record)) {
                        checkOutFromFence(record, location);
                    }
                    if (hasBeaconRecord(record)) {
                        checkOutFromBeacon(record, location);
                    }
                }
            }
        }
    }

    /**
     * The holder carries only the stored notification and has no rules or spatial objects until
     * bindRecord adds them.
     */
    private RuleSetHolder createRecord(CheckInNotification record) {
        RuleSetHolder rh = new RuleSetHolder();
        rh.setRuleSetInfo(record);
        return rh;
    }

    private void bindRecord(RuleSetHolder record, RuleBeacon region, RuleEntry subRule, ISpatialObject spatialObject) {
        record.addRule(subRule);
        record.addTimedRule(region);
        record.addSpatialObject(spatialObject);
    }

    /**
     * True only for a non-null, non-empty fence id.
     */
    private boolean hasFenceRecord(RuleSetHolder ruleset) {

        boolean hasFenceRecord = false;
        CheckInNotification ruleInfo = ruleset.getRuleSetInfo();
        if (ruleInfo != null) {
            String fenceId = ruleInfo.getFenceId();
            if (fenceId != null && fenceId.length() > 0) {
                hasFenceRecord = true;
            }
        }
        return hasFenceRecord;
    }

    /**
     * True only for a non-null, non-empty beacon id.
     */
    private boolean hasBeaconRecord(RuleSetHolder ruleset) {
        boolean hasBeaconRecord = false;
        CheckInNotification ruleInfo = ruleset.getRuleSetInfo();
        if (ruleInfo != null) {
            String beaconId = ruleInfo.getBeaconId();
            if (beaconId != null && beaconId.length() > 0) {
                hasBeaconRecord = true;
            }
        }
        return hasBeaconRecord;
    }


    /**
     * Compared directly with the fix accuracy, so it uses the same units.
     */
    private double getAccuracyThreshold(){
        return PointEngine.getInstance(this.context).getConfig().getAccuracyThreshold();
    }

    private double getMinCheckoutDuration(){
        try {
            // The configured check-out duration is in seconds and is converted to milliseconds
            // here.
            return PointEngine.getInstance(this.context).getConfig().getCheckoutDuration() * 1000.0;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // Fallback used only when reading the configuration throws.
        return 60 * 1000;//default Checkout Duration 60 seconds
    }

    private double getMinCheckoutDistance(){
        return PointEngine.getInstance(this.context).getConfig().getCheckoutDistance();
    }

    private boolean isHighAccuracyEnabled(){
        // Without a context, the engine behaves as if high-accuracy mode were on.
        return context != null ? PointService.getInstance(context).isInMode(SdkMode.HIGH) : true;
    }
}
