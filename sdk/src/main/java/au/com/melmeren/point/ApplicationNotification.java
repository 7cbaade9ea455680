/*
 * Mutable holder that groups a geofence, beacon details, zone details and a location into one
 * notification payload. The constructor fills three of them, and each value has a plain getter and
 * setter with no copying or checks.
 */
package au.com.melmeren.point;

import android.location.Location;

import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.point.net.engine.BeaconInfo;
import au.com.melmeren.point.net.engine.ZoneInfo;

/**
 * Holds the Fence, BeaconInfo, ZoneInfo and Location
 * that belong to a notification.
 */
public class ApplicationNotification {

    private Fence fence;
    private BeaconInfo beaconInfo;
    /**
     * The constructor does not set this, so it reads null until setLocation is called.
     */
    private Location location;
    private ZoneInfo zoneInfo;

    /**
     * Arguments are stored as given, so any of them may be null.
     */
    public ApplicationNotification(Fence fence, BeaconInfo info, ZoneInfo zoneInfo) {
        this.fence = fence;
        this.beaconInfo = info;
        this.zoneInfo = zoneInfo;
    }

    public Fence getFence() {
        return fence;
    }

    public void setFence(Fence fence) {
        this.fence = fence;
    }

    public BeaconInfo getBeaconInfo() {
        return beaconInfo;
    }

    public void setBeaconInfo(BeaconInfo beaconInfo) {
        this.beaconInfo = beaconInfo;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public ZoneInfo getZoneInfo() {
        return zoneInfo;
    }

    public void setZoneInfo(ZoneInfo zoneInfo) {
        this.zoneInfo = zoneInfo;
    }
}
