/*
 * Callback contract that delivers a batch of beacon detections to a listener.
 */
package au.com.melmeren.point.beacon;

import au.com.melmeren.application.model.beacon.BeaconDetection;

import java.util.Collection;

public interface BlueDotBLEListener {

    void onBeaconsDiscovered(Collection<BeaconDetection> beaconList);

}
