/*
 * A single position fix with the time it was taken, a location, bearing, position accuracy and
 * speed, all stored as plain values.
 */
package au.com.melmeren.application.model.geo;

import au.com.melmeren.model.geo.Location;

import java.util.Date;

/** A position fix as sent with a check-in. */
public class PositionSample {

    private Date time;

    private Location location;

    /**
     * Bearing, accuracy and speed are primitive floats that default to 0 when unset, so a zero
     * cannot be told apart from a missing reading.
     */
    private float bearing;

    private float positionAccuracy;

    private float speed;

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getPositionAccuracy() {
        return positionAccuracy;
    }

    public void setPositionAccuracy(float positionAccuracy) {
        this.positionAccuracy = positionAccuracy;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
