/*
 * Pairs a detected beacon with the band it was seen at. Because equals and hashCode combine the
 * beacon's ID-based identity with the proximity, the same beacon seen Near and then Far gives two
 * unequal detections, and a set keeps both.
 */
package au.com.melmeren.application.model.beacon;

import au.com.melmeren.application.model.Proximity;

/** One sighting of a beacon per scan cycle; proximity is part of equality. */
public class BeaconDetection {

    private Beacon beacon;

    private Proximity proximity;

    public Beacon getBeacon() {
        return beacon;
    }

    public void setBeacon(Beacon beacon) {
        this.beacon = beacon;
    }

    public Proximity getProximity() {
        return proximity;
    }

    public void setProximity(Proximity proximity) {
        this.proximity = proximity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BeaconDetection)) return false;
        BeaconDetection that = (BeaconDetection) o;
        return (beacon != null ? beacon.equals(that.beacon) : that.beacon == null) && proximity == that.proximity;
    }

    @Override
    public int hashCode() {
        // A null beacon or a null proximity each adds 0, which mirrors how equals handles nulls.
        return 31 * (beacon != null ? beacon.hashCode() : 0) + (proximity != null ? proximity.hashCode() : 0);
    }
}
