/*
 * Plain holder for device state attached to a rules request: backlight, battery and
 * location-method status, installation reference, device type, OS version and speed. The status
 * fields are free strings that nothing here checks, and every field stays null until its setter
 * runs.
 */
package au.com.melmeren.web.api.model.rules;

/** Device state sent with a rules request; speed in km/h, null when unknown. */
public class ClientData {

    private String backLightStatus;

    private String installationRef;

    private String locationMethod;

    private String batteryStatus;

    private String deviceType;

    private String osVersion;

    private Float speed;

    public String getBackLightStatus() {
        return backLightStatus;
    }

    public void setBackLightStatus(String backLightStatus) {
        this.backLightStatus = backLightStatus;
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

    public Float getSpeed() {
        return speed;
    }

    /**
     * Takes a primitive that is boxed on store, so once this setter has been called it cannot put
     * the speed back to null.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
