/*
 * Replays a recorded location session. The constructor loads the CSV through SessionPlayer.load,
 * which hands each data row to handleRecord to fill two parallel lists of timestamps and
 * Locations. interpolateLocation then finds the recorded fixes around a requested time. It returns
 * a position linearly interpolated between them, or the end fix when the time lies outside the
 * recording.
 */
package au.com.melmeren.point.net.engine.simulation;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;

public class SessionLocationPlayer extends SessionPlayer {

    public static String locationTag = "SessionPlayerLocation";
    private static String fileName = "LocationSession.csv";

    private ArrayList<Long> timestamps;
    private ArrayList<Location> locations;
    private int index;

    public SessionLocationPlayer()
    {
        timestamps = new ArrayList<>();
        locations = new ArrayList<>();
        index = 0;

        load( fileName );
    }

    public static boolean hasRecordedSession()
    {
        return sessionExists( fileName );
    }

    @SuppressWarnings("MissingPermission")
    @Override
    protected void handleRecord( String aRecord ) {
        // Row layout: time, latitude, longitude, accuracy, provider. A short or unparseable row is
        // logged and skipped; both lists are appended only after every field parses, so they stay
        // the same length.
        String[] results = aRecord.split(",");

        try
        {
            long time = Long.valueOf(results[0]);
            double lat = Double.valueOf(results[1]);
            double lon = Double.valueOf(results[2]);
            float accuracy = Float.valueOf(results[3]);
            String provider = results[4].replace(" ", "");

            @SuppressWarnings("ResourceType") Location loc = new Location(provider);
            loc.setLatitude(lat);
            loc.setLongitude(lon);
            loc.setAccuracy(accuracy);

            timestamps.add(time);
            locations.add(loc);
        }
        catch( Exception e )
        {
            Log.e(locationTag, e.toString());
        }
    }

    public Object getLocation( long aTimestamp )
    {
        return interpolateLocation( aTimestamp );
    }

    public Location interpolateLocation(long aTimestamp )
    {
        index = 0;
        // Linear scan to the first timestamp not before aTimestamp, which relies on the rows being
        // in ascending time order.
        while( index < timestamps.size() && timestamps.get(index) < aTimestamp )
            index++;

        // Example with timestamps 1000 and 2000: 1500 gives index 1, bounds 0 and 1, and ratio
        // 0.5. 500 gives bounds 0 and 0, and 2500 gives index 2 with bounds 1 and 1. An empty
        // recording makes the list lookup throw.
        int indexUpper = index < timestamps.size() ? index : index-1;
        int indexLower = index > 0 ? index-1 : 0;
        index = indexLower;

        Location loc;

        if( indexUpper != indexLower )
        {
            // linear interpolation between the two recorded fixes around the timestamp
            Location loc1 = locations.get(indexLower);
            Location loc2 = locations.get(indexUpper);
            long t1 = timestamps.get(indexLower);
            long t2 = timestamps.get(indexUpper);
            double deltaLat = loc2.getLatitude() - loc1.getLatitude();
            double deltaLong = loc2.getLongitude() - loc1.getLongitude();
            double ratio = (double) (aTimestamp - t1) / (double) (t2-t1);

            loc = new Location(loc1.getProvider());
            loc.setLatitude(loc1.getLatitude() + (deltaLat * ratio));
            loc.setLongitude(loc1.getLongitude() + (deltaLong * ratio));
            loc.setAccuracy(loc1.getAccuracy());
            loc.setTime(System.currentTimeMillis());
        }
        else
        {
            // Returns the stored Location itself, so changes made by a caller alter the recording.
            loc = locations.get(indexLower);
        }

        return loc;
    }
}
