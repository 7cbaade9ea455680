/*
 * A check-in record that gathers what was known when a zone was entered: the rule, zone, fence or
 * beacon that fired, device and OS details, a position sample, physical orientation, speed and
 * proximity. Identity rests only on checkInNotificationId, because equals and hashCode ignore
 * every other field, so two records with the same id are interchangeable in sets and maps even
 * when their other data differ. CheckOutNotification stores a field of the same name, so the two
 * can be keyed by one id. Every field is mutable through its setter.
 */
package au.com.melmeren.application.model.action.notification;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.application.model.device.Orientation;
import au.com.melmeren.application.model.geo.PositionSample;

import java.util.Date;

/** Built by CheckinBuilder; cached until check-out. */
public class CheckInNotification extends Notification {

    /**
     * Kept as a free-form string, unlike devicePhysicalOrientation, which is an Orientation
     * object.
     */
    private String deviceInterfaceOrientation;

    private String ruleId;

    private String deviceType;

    private String beaconId;

    private String beaconName;

    /**
     * Roll, pitch and azimuth of the device, held apart from the interface orientation string.
     */
    private Orientation devicePhysicalOrientation;

    private String os;

    private PositionSample positionSample;

    private String applicationBundleId;

    /**
     * The fence pair and the beacon pair are separate fields, and nothing here requires that only
     * one pair be set.
     */
    private String fenceId;

    private String fenceName;

    /**
     * A primitive float, so it reads 0 rather than null when unset, and a zero speed cannot be
     * told apart from a missing one.
     */
    private float speed;

    private String zoneName;

    private String zoneId;

    private String bluedotId;

    private String osVersion;

    private Date creationDate;

    private String sdkVersion;

    private String appBuildVersion;

    /**
     * Null until set; equals ignores it.
     */
    private Proximity proximity;

    private String applicationId;

    /**
     * This is the only key for equals and hashCode. If it is changed after the object is placed in
     * a HashSet or used as a HashMap key, the hash changes and the entry can no longer be found.
     */
    private String checkInNotificationId;

    public String getDeviceInterfaceOrientation() {
        return deviceInterfaceOrientation;
    }

    public void setDeviceInterfaceOrientation(String deviceInterfaceOrientation) {
        this.deviceInterfaceOrientation = deviceInterfaceOrientation;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public String getBeaconName() {
        return beaconName;
    }

    public void setBeaconName(String beaconName) {
        this.beaconName = beaconName;
    }

    public Orientation getDevicePhysicalOrientation() {
        return devicePhysicalOrientation;
    }

    public void setDevicePhysicalOrientation(Orientation devicePhysicalOrientation) {
        this.devicePhysicalOrientation = devicePhysicalOrientation;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public PositionSample getPositionSample() {
        return positionSample;
    }

    public void setPositionSample(PositionSample positionSample) {
        this.positionSample = positionSample;
    }

    public String getApplicationBundleId() {
        return applicationBundleId;
    }

    public void setApplicationBundleId(String applicationBundleId) {
        this.applicationBundleId = applicationBundleId;
    }

    public String getFenceId() {
        return fenceId;
    }

    public void setFenceId(String fenceId) {
        this.fenceId = fenceId;
    }

    public String getFenceName() {
        return fenceName;
    }

    public void setFenceName(String fenceName) {
        this.fenceName = fenceName;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getBluedotId() {
        return bluedotId;
    }

    public void setBluedotId(String bluedotId) {
        this.bluedotId = bluedotId;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getAppBuildVersion() {
        return appBuildVersion;
    }

    public void setAppBuildVersion(String appBuildVersion) {
        this.appBuildVersion = appBuildVersion;
    }

    public Proximity getProximity() {
        return proximity;
    }

    public void setProximity(Proximity proximity) {
        this.proximity = proximity;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getCheckInNotificationId() {
        return checkInNotificationId;
    }

    public void setCheckInNotificationId(String checkInNotificationId) {
        this.checkInNotificationId = checkInNotificationId;
    }

    @Override
    public boolean equals(Object o) {
        // The class is compared with getClass rather than instanceof, so an instance of a subclass
        // never equals a CheckInNotification, even when both have the same id.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        String id = ((CheckInNotification) o).checkInNotificationId;
        // Two records that both have a null id are equal, which agrees with hashCode returning 0
        // for a null id.
        return checkInNotificationId != null ? checkInNotificationId.equals(id) : id == null;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, matching equals, and gives 0 when the id is null.
        return checkInNotificationId != null ? checkInNotificationId.hashCode() : 0;
    }
}
