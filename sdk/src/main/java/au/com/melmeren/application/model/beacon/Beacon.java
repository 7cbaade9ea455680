/*
 * A BLE beacon record: identifiers (ID, name, MAC address, proximity UUID, major, minor), radio
 * settings (tx power, range), platform type, a private flag and a placed location. It serves as a
 * spatial object whose geometry is the point of its location. Because equals and hashCode look
 * only at ID, BeaconDetection and BeaconEntry match a sighting to a configured beacon by ID alone,
 * never by UUID, major or minor.
 */
package au.com.melmeren.application.model.beacon;

import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.model.geo.Location;

import java.util.UUID;

/** A BLE beacon of a zone; equal by ID. */
public class Beacon implements ISpatialObject {

    /**
     * The only identity key; two beacons whose IDs are both null compare equal and hash to 0.
     */
    private String ID;

    private String name;

    private String description;

    private String status;

    private String macAddress;

    private UUID proximityUuid;

    private int major;

    private int minor;

    private int txPower;

    private int range;

    private BeaconType type;

    private boolean isPrivate;

    private Location location;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public UUID getProximityUuid() {
        return proximityUuid;
    }

    public void setProximityUuid(UUID proximityUuid) {
        this.proximityUuid = proximityUuid;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public void setType(BeaconType type) {
        this.type = type;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public Geometry getGeometry() {
        // Requires location to be set, since location is dereferenced without a null check.
        return location.getPoint();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than getClass, so a subclass of Beacon with the same ID still
        // equals a Beacon.
        if (!(o instanceof Beacon)) return false;
        String id = ((Beacon) o).ID;
        return ID != null ? ID.equals(id) : id == null;
    }

    @Override
    public int hashCode() {
        return ID != null ? ID.hashCode() : 0;
    }
}
