package au.com.melmeren.point.beacon;

import java.util.Collection;

public interface BlueDotBLEListener {

    /**
     * Implementations get the collection as passed; no rule on its size or null is set.
     */
    void onBeaconsDiscovered(Collection<au.com.melmeren.d.a.b.c> beaconList);

}
