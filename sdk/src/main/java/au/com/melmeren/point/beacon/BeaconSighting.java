/*
 * Holds one scan sighting: a device address and an RSSI. proximityAt turns the RSSI into a
 * distance estimate against a reference tx power and sorts it into a bucket. Equality and hashing
 * use the address alone, so a set keeps one sighting per device.
 */
package au.com.melmeren.point.beacon;

import au.com.melmeren.util.errors.UnsupportedGeometryException;
import au.com.melmeren.application.model.Proximity;

class BeaconSighting {

    private String address;
    private int rssi;

    private BeaconSighting(){
        throw new UnsupportedGeometryException();
    }


    public BeaconSighting(String address, int rssi) {
        this.address = address;
        this.rssi = rssi;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Return the estimated distance to a beacon
     * @param txRef Reference TX signal strength
     */
    public double estimateDistance(int txRef) {
        // calculate ratio
        double ratio = rssi * 1.0 / txRef;

        // close range: tenth power of the ratio
        if (ratio < 1.0) return Math.pow(ratio, 10.0);

        // regressive model
        return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }

    public Proximity proximityAt(int txRef)
    {
        // estimateDistance divides the RSSI by the reference, then takes the tenth power when the
        // ratio is below 1 and uses the regression otherwise. Example: RSSI -50 at reference -59
        // gives ratio 0.847 and about 0.19, Immediate; RSSI -70 gives ratio 1.186 and about 3.46,
        // Near.
        final double accuracy = estimateDistance(txRef);

        if (accuracy < 0) {
            return Proximity.Far;
        }
        // Immediate below 0.5m, Near up to 4m
        if (accuracy < 0.5) {
            return Proximity.Immediate;
        }
        if (accuracy <= 4) {
            return Proximity.Near;
        }
        return Proximity.Far;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof BeaconSighting) {
            if (address.equals(((BeaconSighting) other).getAddress())) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return address != null ? address.hashCode() : 0;
    }
}
