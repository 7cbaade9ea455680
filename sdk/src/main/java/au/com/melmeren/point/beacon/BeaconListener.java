/*
 * Receives batches of beacon regions entered or exited, each batch delivered together with an
 * Android Location.
 */
package au.com.melmeren.point.beacon;

import android.location.Location;

import au.com.melmeren.application.model.beacon.BeaconDetection;

import java.util.Collection;

public interface BeaconListener {

    void notifyRegionsEntered(Collection<BeaconDetection> regions, Location location);

    void notifyRegionsExited(Collection<BeaconDetection> regions, Location location);
}
