/*
 * Feeds simulated location fixes from a network socket into an Android LocationListener. start()
 * records the provider, sets active and launches a SocketReader thread, which connects to
 * host:port and hands each framed message to parseJsonString. A setProperties command for the
 * location sensor that carries a value object is turned into an android.location.Location by
 * dispatchLocation and passed to the listener. stop() only clears active, so the reader keeps its
 * connection and incoming messages are dropped until start() runs again. Parsing and listener
 * callbacks run on the reader thread, not the caller's.
 */
package au.com.melmeren.point.net.engine.simulation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationEngine {

    private final String logTag                 = "LocationEngine";
    private final boolean enabled               = true;
    private final String defaultHost            = "10.0.2.2";   ///< standard ip mapping for emulator
    private final int defaultPort               = 6868;
    private final byte startMarker              = 0x02;
    private final byte endMarker                = 0x03;
    private final String keyCommand             = "command";
    private final String keySensor              = "sensor";
    private final String keyValue               = "value";
    private final String commandSetProperties   = "setProperties";
    private final String sensorLocation         = "location";
    private final String keyLatitude            = "lat";
    private final String keyLongitude           = "lon";
    private final String keyAltitude            = "altitude";
    private final String keyAccuracy            = "accuracy";
    private final String keyAltitudeAccuracy    = "altitudeAccuracy";

    private Context context;
    private String provider;
    private LocationListener listener;
    private SocketReader client;
    /**
     * Volatile because start and stop write it on the caller's thread while the reader thread
     * reads it in parseJsonString.
     */
    private volatile boolean active = false;
    /**
     * Package-private so SocketReader can read them when it connects; a change made after a reader
     * has connected takes effect only when a new reader starts.
     */
    String host                 = defaultHost;
    int port                    = defaultPort;

    public LocationEngine(Context context, LocationListener listener ) {
        this.context = context;
        this.listener = listener;

        // start() starts a reader only while isRunning is false, and that turns true only after
        // the socket has connected.
        client = new SocketReader( this );
    }

    public void start(String aProvider) {

        if (enabled) {
            Log.d(logTag, "startLocationUpdate()");
            provider = aProvider;
            active = true;

            if( !client.isRunning() ) {
                // A thread can start only once, so a used reader is replaced by a new one.
                if( client.getState() != Thread.State.NEW )
                    client = new SocketReader( this );
                client.start();
            }
        }
    }

    public void stop() {

        Log.d(logTag, "stopLocationUpdate()");
        active = false;
    }

    /**
     * A null address leaves the current host unchanged.
     */
    public void setHost(String hostIpAddress) {
        if (hostIpAddress != null) {
            host = hostIpAddress;
        }
    }

    final void parseJsonString( String aString )
    {
        Log.d(logTag, "parseJSONString(): " + aString );

        try
        {
            JSONObject json = new JSONObject( aString );
            // Expected shape:
            // {"command":"setProperties","sensor":"location","value":{"lat":..,"lon":..,"accuracy":..,"altitude":..}}.
            // Any other message is ignored, and malformed text is only logged.
            String command = json.optString(keyCommand);
            String sensor = json.optString(keySensor);
            JSONObject value = json.optJSONObject(keyValue);

            if( command != null && sensor != null ) {
                if ( active && value != null && command.equals(commandSetProperties) && sensor.equals(sensorLocation) ) {
                    dispatchLocation(value);
                }
            }
        }
        catch( JSONException e )
        {
            Log.e(logTag, "parseJSONString() " + e.toString());
        }
    }

    private void dispatchLocation( JSONObject value )
    {
        // A missing or non-numeric key yields NaN here, and such a latitude, longitude or accuracy
        // drops the message.
        Double latitude = value.optDouble(keyLatitude);
        Double longitude = value.optDouble(keyLongitude);
        Double horizontalAccuracy = value.optDouble(keyAccuracy);
        Double altitude = value.optDouble(keyAltitude);
        Double altitudeAccuracy = value.optDouble(keyAltitudeAccuracy);

        if( !latitude.isNaN() && !longitude.isNaN() && !horizontalAccuracy.isNaN() && altitude != null ) {

            Location loc = new Location(this.provider);
            // Timestamped with the local clock at receipt, not with a time from the message.
            loc.setTime(System.currentTimeMillis());
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);
            loc.setAltitude(altitude);
            loc.setAccuracy(horizontalAccuracy.floatValue());

            if (listener != null) {
                listener.onLocationChanged(loc);
            }
        }
    }
}
