/*
 * Read-only view of a beacon for apps: getters are public while setters are package-private, so
 * only engine-package code fills it in.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.model.geo.Point;

// A beacon as handed to apps
public class BeaconInfo {

    private String id;
    private String name;
    private String description;
    private String macAddress;
    private Point location;
    private int range;
    private int txPower;

    /**
     * Starts empty: strings and location stay null, and range and txPower stay 0, until the engine
     * sets them.
     */
    public BeaconInfo() {
    }

    public String getId() {
        return id;
    }

    /**
     * Setters do no checking; whatever the engine passes, including null, is stored as it is.
     */
    void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    public String getMacAddress() {
        return macAddress;
    }

    void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public Point getLocation() {
        return location;
    }

    void setLocation(Point location) {
        this.location = location;
    }

    public int getRange() {
        return range;
    }

    void setRange(int range) {
        this.range = range;
    }

    public int getTxPower() {
        return txPower;
    }

    void setTxPower(int txPower) {
        this.txPower = txPower;
    }
}
