/*
 * Classifies each incoming fix against the previous one kept by this filter. accept() runs
 * applyFilter, which first rejects a fix whose reported accuracy is worse than maxAccuracy.
 * Otherwise isPlausible derives the time gap, distance, speed, acceleration and bearing change
 * through TrackedLocation.updateFrom and tests each against its limit. The only state is previous,
 * and every fix that passes the accuracy test replaces it, plausible or not, so fixes must reach
 * one instance in time order. accept() refuses only bounced fixes; low-accuracy ones still return
 * true.
 */
package au.com.melmeren.point.net.engine.filter;

public class AccuracyFilter implements LocationFilter {

    private double maxSpeed = 41.66;
    private double maxAcceleration = 10.0;
    private double maxBearingDelta = 90;
    private double maxAccuracy = 30;

    private double maxGapSeconds = 15.0;
    private double maxDistance = 77;

    /**
     * The last fix that passed the accuracy test; null until the first such fix. That first fix is
     * bounced for lack of a predecessor but is still stored here.
     */
    private TrackedLocation previous;

    private boolean isPlausible( TrackedLocation aCurrent, TrackedLocation aPrevious )
    {
        aCurrent.updateFrom( aPrevious );

        double bearing = aCurrent.getComputedBearing();
        double previousBearing = aPrevious.getComputedBearing();
        double bearingDifference = this.angleDifference( bearing, previousBearing );
        double speed = aCurrent.getDerivedSpeed();
        double acceleration = aCurrent.getAcceleration();
        double distance = aCurrent.getDistance();
        double deltaMillis = aCurrent.getTimeDeltaMs();

        // A zero gap fails here, so a duplicate timestamp is never plausible; in that case
        // updateFrom also leaves every other derived value at its sentinel.
        boolean timeOk =
                deltaMillis == -1 ||
                (deltaMillis > 0 && deltaMillis <= maxGapSeconds * 1000);

        boolean distanceOk =
                distance == -1 || distance <= maxDistance;

        boolean speedOk =
                speed == -1 || speed <= maxSpeed;

        // -1000 marks an acceleration that could not be computed; a real one is checked by
        // magnitude, so slowing down is limited the same as speeding up.
        boolean accelerationOk =
                acceleration == -1000 || Math.abs(acceleration) <= maxAcceleration;

        boolean bearingOk =
                previousBearing == -1 || bearing == -1 || bearingDifference <= maxBearingDelta;

        // debug label: last five digits of the previous timestamp, then one letter per failed check
        long curTs = aPrevious.getTimestamp();
        int curSecond = (int) (curTs - (curTs/100000)*100000);
        String debugInfo = String.format("%05d>", curSecond)
                + (timeOk?"_":"T") + (distanceOk?"_":"D") + (speedOk?"_":"S") + (accelerationOk?"_":"A") + (bearingOk?"_":"B");
        aCurrent.setDebugLabel(debugInfo);

        // Returns False if any of the tests fail.
        return timeOk && distanceOk && speedOk && accelerationOk && bearingOk;
    }

    /**
     * Gives the absolute difference of two bearings folded into 0..180. For example, 350 and 10
     * give 340, which becomes 360 - 340 = 20.
     */
    private double angleDifference( double a1, double a2 )
    {
        double diff = Math.max( a2-a1, a1-a2 );
        if( diff > 180 )
            diff = 360-diff;
        return diff;
    }

    private void applyFilter(TrackedLocation aLoc)
    {
        // Written as a negated <= so that a NaN accuracy also counts as low accuracy; such fixes
        // never become previous.
        if( !(aLoc.getAccuracy() <= maxAccuracy) )
        {
            aLoc.setQuality(FixQuality.LowAccuracy);
            aLoc.reset();
        }
        else
        {
            if( previous != null )
            {
                if( isPlausible(aLoc, previous) )
                {
                    // If previous was not reliable, this fix's derived values are then cleared.
                    // Once it becomes previous, the next fix reads its speed and bearing as -1 and
                    // so skips the acceleration and bearing tests.
                    aLoc.setQuality(FixQuality.HighAccuracyReliable);

                    // if the previous location is not a reliable point then recalculate acceleration etc
                    if( previous.getQuality() != FixQuality.HighAccuracyReliable )
                        aLoc.reset();
                }
                else
                {
                    aLoc.setQuality(FixQuality.HighAccuracyBounce);
                    aLoc.reset();
                }
            }
            else
            {
                aLoc.setQuality(FixQuality.HighAccuracyBounce);
                aLoc.setDebugLabel("noLAL");
                aLoc.reset();
            }

            // Stored even when bounced, so a single outlier becomes the reference for the next
            // fix.
            previous = aLoc;
        }
    }

    @Override
    public boolean accept(TrackedLocation aLoc)
    {
        applyFilter( aLoc );
        return aLoc.getQuality() != FixQuality.HighAccuracyBounce;
    }

}
