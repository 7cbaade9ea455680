/*
 * Callbacks for checking into and out of fences and beacons, each with its zone and a string
 * property map. Check-ins carry the triggering location and a dwelling flag, and beacon check-ins
 * also a proximity; check-outs carry an int enter time instead.
 */
package au.com.melmeren.point;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.point.net.engine.BeaconInfo;
import au.com.melmeren.point.net.engine.FenceInfo;
import au.com.melmeren.point.net.engine.LocationInfo;
import au.com.melmeren.point.net.engine.ZoneInfo;

import java.util.Map;

public interface ApplicationNotificationListener {

    void onCheckIntoFence(FenceInfo fenceInfo, ZoneInfo zoneInfo, LocationInfo triggerLocation, Map<String, String> properties, boolean dwelling);
    void onCheckedOutFromFence(FenceInfo fenceInfo, ZoneInfo zoneInfo, int enterTime, Map<String, String> properties);
    void onCheckIntoBeacon(BeaconInfo beaconInfo, ZoneInfo zoneInfo, LocationInfo triggerLocation, Proximity proximity, Map<String, String> properties, boolean dwelling);
    void onCheckedOutFromBeacon(BeaconInfo beaconInfo, ZoneInfo zoneInfo, int enterTime, Map<String, String> properties);
}
