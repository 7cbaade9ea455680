/*
 * Wraps a location fix with the values the filter needs: raw device data copied at construction,
 * and derived values (gap, distance, speed, acceleration, bearing) computed against a preceding
 * fix by updateFrom. Until computed, derived fields hold sentinels, -1 for most and -1000 for
 * acceleration, and reset() puts them back, so callers compare against those exact values.
 * Acceleration depends on the previous fix's own derived speed, so fixes must be updated in
 * sequence for it to be available. Quality and debugLabel are set from outside by the filter.
 */
package au.com.melmeren.point.net.engine.filter;

import au.com.melmeren.model.geo.Location;
import au.com.melmeren.model.geo.Point;

public class TrackedLocation extends Location {

    private long timestamp                   ;
    private double deviceSpeed               ;
    private double deviceBearing             ;
    private String providerName              ;
    private long timeDeltaMs         = -1    ; // milliseconds, preceding fix
    private double distance          = -1    ; // metres, from preceding fix
    private double derivedSpeed      = -1    ; // m/s
    /**
     * -1000 rather than -1 because acceleration can be negative, and -1 m/s^2 is a real value.
     */
    private double acceleration      = -1000 ; // m/s^2
    private double computedBearing   = -1    ; // degrees from north
    private FixQuality quality = FixQuality.Unknown;

    private String debugLabel;

    /**
     * Copies an Android fix; speed and bearing become -1 when the device reports none, matching
     * the derived-value sentinels.
     */
    public TrackedLocation(android.location.Location androidLocation )
    {
        if( androidLocation == null ) {
            throw new IllegalArgumentException( "androidLocation cannot be null" );
        }

        //noinspection ConstantConditions
        setTimestamp(androidLocation.getTime());
        setPoint(new Point(androidLocation.getLatitude(), androidLocation.getLongitude()));

        setAltitude((float) androidLocation.getAltitude());
        setAccuracy(androidLocation.getAccuracy());
        setAltitudeAccuracy(androidLocation.getAccuracy());

        setDeviceSpeed(androidLocation.hasSpeed() ? androidLocation.getSpeed() : -1);
        setDeviceBearing(androidLocation.hasBearing() ? androidLocation.getBearing() : -1);
        setProviderName(androidLocation.getProvider());
    }

    /**
     * Builds a fix from plain values, with zero altitude and no device speed or bearing.
     */
    public TrackedLocation( long timestamp, double lat, double lng, double accuracyMetres, String provider ) {
        setTimestamp(timestamp);
        setPoint(new Point(lat, lng));

        setAltitude(0);
        setAccuracy(accuracyMetres);
        setAltitudeAccuracy(0.0);

        setDeviceSpeed( -1 );
        setDeviceBearing( -1 );
        setProviderName(provider);
    }

    ////////////////////////////////////////////////////////////////
    // Mandatory Getter/Setter

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long aTimestamp) {
        timestamp = aTimestamp;
    }

    public double getDeviceSpeed() {
        return deviceSpeed;
    }

    public void setDeviceSpeed(double aDeviceSpeed) {
        deviceSpeed = aDeviceSpeed;
    }

    public double getDeviceBearing() {
        return deviceBearing;
    }

    public void setDeviceBearing(double aDeviceBearing) {
        deviceBearing = aDeviceBearing;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String aProviderName) {
        providerName = aProviderName;
    }

    //  Optional Getter/Setter

    public long getTimeDeltaMs() {
        return timeDeltaMs;
    }

    public void setTimeDeltaMs(long aTimeDelta) {
        timeDeltaMs = aTimeDelta;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double aDistance) {
        distance = aDistance;
    }

    public double getDerivedSpeed() {
        return derivedSpeed;
    }

    public void setDerivedSpeed(double aDerivedSpeed) {
        derivedSpeed = aDerivedSpeed;
    }

    public double getAcceleration() {
        return acceleration;
    }

    public void setAcceleration(double anAcceleration) {
        acceleration = anAcceleration;
    }

    public double getComputedBearing() {
        return computedBearing;
    }

    public void setComputedBearing(double anComputedBearing) {
        computedBearing = anComputedBearing;
    }

    public String getDebugLabel() {
        return debugLabel;
    }

    public void setDebugLabel(String debugLabel) {
        this.debugLabel = debugLabel;
    }

    // reset all derived members
    public void reset()
    {
        timeDeltaMs = -1;
        distance = -1;
        derivedSpeed = -1;
        acceleration = -1000;
        computedBearing = -1;
    }

    public FixQuality getQuality() {
        return quality;
    }

    public void setQuality(FixQuality quality) {
        this.quality = quality;
    }

    /**
     * Great-circle distance in metres on a sphere of radius R. For example, 0.001 degrees of
     * latitude at equal longitude gives about 111.2 m.
     */
    public double haversineDistance(TrackedLocation aLoc )
    {
        double lat1 = this.getPoint().getLatitude();
        double lat2 = aLoc.getPoint().getLatitude();
        double lon1 = this.getPoint().getLongitude();
        double lon2 = aLoc.getPoint().getLongitude();

        double R = 6371000.0; // metres
        double dLat = Math.toRadians(lat2-lat1);
        double dLon = Math.toRadians(lon2-lon1);
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);

        double a = Math.sin(dLat/2.0) * Math.sin(dLat/2.0) +
                Math.cos(lat1) * Math.cos(lat2) *
                        Math.sin(dLon/2.0) * Math.sin(dLon/2.0);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0-a));

        return R * c;
    }

    /**
     * Bearing from aLoc to this fix in degrees clockwise from north; atan2 returns -180..180, so a
     * westward move (-90) is shifted to 270.
     */
    private double initialBearingTo( TrackedLocation aLoc )
    {
        double lat1 = Math.toRadians(aLoc.getPoint().getLatitude());
        double lon1 = Math.toRadians(aLoc.getPoint().getLongitude());
        double lat2 = Math.toRadians(this.getPoint().getLatitude());
        double lon2 = Math.toRadians(this.getPoint().getLongitude());

        double y = Math.sin(lon2-lon1) * Math.cos(lat2);
        double x = Math.cos(lat1)*Math.sin(lat2) -
                Math.sin(lat1)*Math.cos(lat2)*Math.cos(lon2-lon1);

        double initialBearingRads = Math.atan2(y, x);
        double initialBearing = Math.toDegrees(initialBearingRads);
        if( initialBearing < 0 )
            initialBearing += 360;
        return initialBearing;
    }

    /**
     * Recomputes this fix's derived values relative to aPreviousLoc; reset() comes first so that
     * the zero-gap early return leaves only timeDeltaMs set and nothing stale. For example, 100 m
     * in 5000 ms gives 20 m/s, and if the previous derived speed was 15 m/s, acceleration is (20 -
     * 15) / 5 = 1 m/s^2.
     */
    public void updateFrom(TrackedLocation aPreviousLoc )
    {
        reset();

        long deltaTimeMs = getTimestamp() - aPreviousLoc.getTimestamp();
        setTimeDeltaMs(deltaTimeMs);
        // Stops before dividing by a zero interval.
        if( deltaTimeMs == 0 )
            return;

        double timeIntervalSecs = (double) deltaTimeMs / 1000.0;
        double dist = haversineDistance( aPreviousLoc );
        double speed = dist / timeIntervalSecs;
        double acceleration = -1000;
        double bearing = -1;

        // Uses the previous fix's own derived speed, so a fix whose predecessor was reset gets no
        // acceleration.
        if( aPreviousLoc.getDerivedSpeed() != -1 )
            acceleration = (speed - aPreviousLoc.getDerivedSpeed()) / timeIntervalSecs;

        // if we have moved more than 0.3m and the speed is over 1 m/s then compute bearing
        if( dist > 0.3 && speed > 1 )
            bearing = initialBearingTo( aPreviousLoc );

        // When no bearing was computed, the field stays -1, which the filter's bearing check
        // treats as a pass.
        setDistance(dist);
        setDerivedSpeed(speed);
        setAcceleration(acceleration);
        setComputedBearing(bearing);
    }

}
