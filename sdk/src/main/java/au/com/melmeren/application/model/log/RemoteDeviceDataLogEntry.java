/*
 * Bundles a device report: API key, installation reference, location method, battery and backlight
 * states, platform, device type, OS and SDK versions, package name, user, carrier, external id, a
 * geographic location and timestamps, plus optional exception trace and debug log text. Every
 * field is a String, Date or Location reference, so each is null until set and none has a default.
 */
package au.com.melmeren.application.model.log;

import au.com.melmeren.model.geo.Location;

import java.util.Date;

/** Device status or crash log entry (request type 24). */
public class RemoteDeviceDataLogEntry {

    private String apiKey;

    private String installationRef;

    /**
     * Location method, battery status and backlight status are free-form strings, so no set of
     * allowed values is enforced here.
     */
    private String locationMethod;

    private String batteryStatus;

    private String userName;

    private String backLightStatus;

    private String platform;

    /**
     * Kept as text rather than a number, unlike the float speed in PositionSample and
     * CheckInNotification, so any formatting the caller applies is kept as given.
     */
    private String speed;

    private String deviceType;

    private String osVersion;

    private String sdkVersion;

    /**
     * The exception trace and the debug log are separate fields, and either may stay null.
     */
    private String exceptionTraceLog;

    private String debugLog;

    private String packageName;

    /**
     * timeStamp and lastUpdateTime are independent Date fields; setting one never updates the
     * other.
     */
    private Date timeStamp;

    private Location geoLocation;

    private Date lastUpdateTime;

    private String externalId;

    private String carrierName;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getInstallationRef() {
        return installationRef;
    }

    public void setInstallationRef(String installationRef) {
        this.installationRef = installationRef;
    }

    public String getLocationMethod() {
        return locationMethod;
    }

    public void setLocationMethod(String locationMethod) {
        this.locationMethod = locationMethod;
    }

    public String getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(String batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getBackLightStatus() {
        return backLightStatus;
    }

    public void setBackLightStatus(String backLightStatus) {
        this.backLightStatus = backLightStatus;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getExceptionTraceLog() {
        return exceptionTraceLog;
    }

    public void setExceptionTraceLog(String exceptionTraceLog) {
        this.exceptionTraceLog = exceptionTraceLog;
    }

    public String getDebugLog() {
        return debugLog;
    }

    public void setDebugLog(String debugLog) {
        this.debugLog = debugLog;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Location getGeoLocation() {
        return geoLocation;
    }

    public void setGeoLocation(Location geoLocation) {
        this.geoLocation = geoLocation;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }
}
