/*
 * Callback that receives each new Android Location as it changes.
 */
package au.com.melmeren.point.net.engine;

import android.location.Location;

interface PointListener {
    void onLocationChanged(Location location);
}
