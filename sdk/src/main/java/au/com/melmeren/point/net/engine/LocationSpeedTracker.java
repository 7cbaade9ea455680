/*
 * Single, lazily created tracker that keeps the last two recorded locations and estimates a speed
 * from them. recordLocation moves the newest location into the older slot. computeSpeed divides
 * the distance between the two locations by the time between their fixes.
 */
package au.com.melmeren.point.net.engine;

import android.location.Location;

// Keeps the two most recent locations to estimate the speed between them
class LocationSpeedTracker {
    private static LocationSpeedTracker instance;

    //Most recent locations
    private volatile Location oldLocation;
    private volatile Location newLocation;

    protected LocationSpeedTracker(){ }

    public static LocationSpeedTracker getInstance() {
        if(instance==null)
        {
            instance = new LocationSpeedTracker();
        }

        return instance;
    }

    public synchronized void recordLocation(Location location)
    {
        // The previous newest location becomes the old one, so only two locations are ever held.
        oldLocation = newLocation;
        newLocation = location;
    }

    public synchronized LocationSample computeSpeed()
    {
        float speed=0.0f;
        float accuracy;

        // Null until two locations with different fix times have been recorded.
        if (oldLocation==null || newLocation==null || newLocation.getTime() == oldLocation.getTime())
        {
            return null;
        }

        long timePeriod = newLocation.getTime() - oldLocation.getTime();
        // distanceTo gives metres and fix times are in milliseconds, so scaling by 1000 gives
        // metres per second: 50 m over 5000 ms gives 10 m/s.
        speed =   (oldLocation.distanceTo(newLocation) * 1000.0f)/ timePeriod;
        float accuracyModel = 2.0f;
        // Twice the sum of both fix accuracies, so 5 m and 10 m give 30; -1 means at least one fix
        // has no accuracy.
        accuracy = ( oldLocation.hasAccuracy() && newLocation.hasAccuracy()) ? accuracyModel*(oldLocation.getAccuracy() + newLocation.getAccuracy()) : -1.0f;

        return new LocationSample(speed, accuracy);
    }
}
