/*
 * Value holder for one location sample, built from a TrackedLocation or from raw values. Speed and
 * bearing use -1 as a no-value marker: the getters then return 0, and hasSpeed and hasBearing tell
 * whether a real value is present. The setters are protected, so only this package and subclasses
 * can change a sample.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.point.net.engine.filter.TrackedLocation;

/**
 * LocationInfo location info class
 */
public class LocationInfo {
    private double latitude;
    private double longitude;
    private double speed;
    private double bearing;
    private long timeStamp;

    /**
     * Copies primitive values, so later changes to the TrackedLocation do not reach this object.
     */
    public LocationInfo(TrackedLocation location) {
        this.latitude = location.getPoint().getLatitude();
        this.longitude = location.getPoint().getLongitude();
        this.speed = location.getDeviceSpeed();
        this.bearing = location.getDeviceBearing();
        this.timeStamp = location.getTimestamp();
    }

    public LocationInfo(double latitude, double longitude, double speed, double bearing, long timeStamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.bearing = bearing;
        this.timeStamp = timeStamp;
    }

    public double getLatitude() {
        return latitude;
    }

    protected void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    protected void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getSpeed() {
        // Example: a stored -1 returns 0 with hasSpeed() false, while a real 0 returns 0 with
        // hasSpeed() true.
        return speed == -1 ? 0 : speed;
    }

    protected void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getBearing() {
        return bearing == -1 ? 0 : bearing;
    }

    protected void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    protected void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean hasBearing() {
        return bearing != -1;
    }

    public boolean hasSpeed() {
        return speed != -1;
    }
}
