/*
 * Holds a position fix: a point plus altitude, horizontal accuracy and altitude accuracy, set
 * through plain accessors with no validation.
 */
package au.com.melmeren.model.geo;

/**
 * Represents a location with latitude, longitude and altitude.
 */
public class Location {

    private Point point;

    private float altitude;

    private double accuracy;

    private double altitudeAccuracy;

    public float getAltitude() {
        return altitude;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public double getAltitudeAccuracy() {
        return altitudeAccuracy;
    }

    public void setAltitudeAccuracy(double altitudeAccuracy) {
        this.altitudeAccuracy = altitudeAccuracy;
    }

    @Override
    public boolean equals(Object that) {

        if (this == that) return true;
        if (!(that instanceof Location)) return false;
        Location o = (Location)that;

        // The point comparison is null-safe: two null points count as equal.
        if (point != null ? !point.equals(o.point) : o.point != null) {
            return false;
        }

        // Float.compare and Double.compare treat NaN as equal to itself and tell 0.0 apart from
        // -0.0.
        if (Float.compare(o.altitude,altitude ) != 0) {
            return false;
        }

        if( Double.compare( o.accuracy, accuracy ) != 0 ) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = point != null ? point.hashCode() : 0;
        // Both +0.0f and -0.0f contribute 0 here, because -0.0f != +0.0f is false.
        result = 31 * result + (altitude != +0.0f ? Float.floatToIntBits( altitude ) : 0);

        long temp;
        temp = Double.doubleToLongBits(accuracy);
        return 31 * result + (int)( temp ^ (temp >>> 32));
    }
}
