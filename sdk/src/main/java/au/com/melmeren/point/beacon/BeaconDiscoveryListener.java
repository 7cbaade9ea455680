/*
 * Callbacks marking when beacon discovery becomes active and when it stops.
 */
package au.com.melmeren.point.beacon;

public interface BeaconDiscoveryListener {

    void onDiscoveryActive();

    void onDiscoveryStopped();
}
