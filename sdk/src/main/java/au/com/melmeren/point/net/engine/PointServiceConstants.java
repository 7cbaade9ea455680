/*
 * Compile-time switches and identifiers shared by the engine. DEVICE_MODEL skips the manufacturer
 * when the model already starts with it, so maker M with model "M1" gives "M1", while model "Z1"
 * gives "M Z1".
 */
package au.com.melmeren.point.net.engine;

import android.os.Build;

import au.com.melmeren.util.Version;

public final class PointServiceConstants {
    public static final boolean MOTION_TRACK_ENABLED = true;
    public static final boolean USE_TLS12_SOCKET_FACTORY = true;
    public static final boolean USE_SAFE_TOGGLE_DISTANCE = true;
    public static final boolean USE_STARVATION_CONTROL = true;
    public static final String DEVICE_MODEL = Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL:Build.MANUFACTURER + " " + Build.MODEL;
    protected static final Version CURRENT_VERSION = new Version(1, 9, 4);
    public static final String PLATFORM = "Android";
}
