/*
 * Represents a latitude/longitude pair in degrees and converts it to and from a GeoJSON Point,
 * whose positions list longitude first. It also gives a great-circle distance and a flat-earth
 * offset by metres, both on a sphere of radius 6,371,000 m. Equality and hashing compare the raw
 * coordinate values exactly.
 */
package au.com.melmeren.model.geo;

import au.com.melmeren.util.InternalApi;
import au.com.melmeren.geojson.GeoJSONType;
import au.com.melmeren.geojson.GeoJsonConverter;
import au.com.melmeren.model.geo.json.IGeoJSONGeometry;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

public class Point extends Geometry implements IGeoJSONGeometry, Cloneable {

    /**
     * Shared instance whose setters change it for every user.
     */
    public static final Point Origin = new Point(0, 0);

    private double longitude;

    private double latitude;

    public Point() {
        this(0,0);
    }

    /**
     * Takes latitude first, while GeoJSON arrays put longitude first.
     */
    public Point(double latitude, double longitude) {
        type = "Point";
        // Stores both values as given; only setLongitude wraps.
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double[] getGeoJsonCoordinates() {

        return new double[] {
            getLongitude(),
            getLatitude()
        };
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        // Wraps with Java's remainder, which keeps the sign: 370 gives 10, -370 gives -10 and 720
        // gives 0, while exactly 360 stays 360.
        this.longitude = longitude == 360.0d ? 360.0d : longitude % 360.0d;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getDistanceTo(Point otherPoint) {
        double R = 6371000;
        // Haversine formula. Example: from (0,0) to (1,0), dLat = 0.01745 rad and a =
        // sin²(0.008727) ≈ 7.6e-5, so the distance is about 111195 m.
        double dLat = Math.toRadians(getLatitude() - otherPoint.getLatitude());
        double dLon = Math.toRadians(getLongitude() - otherPoint.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(getLatitude())) * Math.cos(Math.toRadians(otherPoint.getLatitude())) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);

        return (R * 2 * Math.asin(Math.sqrt(a)));
    }

    @JsonIgnore
    public Point getPointAtMetersOffset(float easting, float northing) {
        // Treats the surface as locally flat: one metre north is 1/R radians of latitude, and east
        // offsets are scaled by 1/cos(latitude). At the equator a northing of 111195 m adds about
        // 1 degree; near the poles the longitude change grows without bound.
        double deltaLatitude = northing / 6371000.0;
        double deltaLongitude = easting / (6371000.0 * Math.cos(Math.PI * this.latitude / 180.0));
        double newLatitude = this.latitude + Math.toDegrees(deltaLatitude);
        double newLongitude = this.longitude + Math.toDegrees(deltaLongitude);

        return new Point(newLatitude, newLongitude);
    }

    @Override
    public boolean equals(Object that) {

        if( this == that ) {
            return true;
        }

        if (!(that instanceof Point)) {
            return false;
        }

        Point o = (Point)that;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching the
        // bit-based hash.
        if( Double.compare( o.latitude, latitude) != 0 ) {
            return false;
        }

        if( Double.compare( o.longitude, longitude ) != 0 ) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        long temp;
        temp = Double.doubleToLongBits(longitude);
        int longHash = (int)(temp ^ (temp >>> 32));

        temp = Double.doubleToLongBits(latitude);
        int latHash = (int)(temp ^ (temp >>> 32));

        return 31 * longHash + latHash;
    }

    @Override
    public Object clone() {
        return new Point(latitude, longitude);
    }

    @Override
    public GeoJSONType getGeoJSONType() {
        return GeoJSONType.Point;
    }

    @InternalApi
    @Override
    public List<Object> getGeoJSONCoordinates(GeoJsonConverter converter) {
        return converter.toCoordinates(this);
    }

    @InternalApi
    @Override
    public Map<String, Object> getGeoJSONMetadata(GeoJsonConverter converter) {
        return null;
    }

    @InternalApi
    @Override
    public void setGeoJSONCoordinates(List<Object> coordinates) {
        // Longitude comes first. Values must be Double objects and are stored without the wrap
        // that setLongitude applies.
        longitude = (Double)coordinates.get(0);
        latitude = (Double)coordinates.get(1);
    }

    @InternalApi
    @Override
    public void setGeoJSONMetadata(Map<String, Object> properties) {

    }
}
