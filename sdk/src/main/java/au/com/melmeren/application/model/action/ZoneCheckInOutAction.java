/*
 * A rule action that describes a zone check-in or check-out: the zone's id, name and description,
 * whether it is a check-out, whether the application is notified, and a hold time. All fields are
 * plain settable values, and the primitives start at false and 0.0.
 */
package au.com.melmeren.application.model.action;

import au.com.melmeren.rules.model.action.Action;

/** Zone identity, check-out flag and re-trigger hold in seconds. */
public class ZoneCheckInOutAction extends Action {

    private String zoneId;

    private String zoneName;

    private String zoneDescription;

    /**
     * False by default, so a newly built action is a check-in until setCheckOut(true) is called.
     */
    private boolean checkOut;

    private boolean notifyApplication;

    /**
     * Starts at 0.0, so there is no hold unless one is set.
     */
    private double suppressionSeconds;

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getZoneDescription() {
        return zoneDescription;
    }

    public void setZoneDescription(String zoneDescription) {
        this.zoneDescription = zoneDescription;
    }

    public boolean isCheckOut() {
        return checkOut;
    }

    public void setCheckOut(boolean checkOut) {
        this.checkOut = checkOut;
    }

    public void setNotifyApplication(boolean notifyApplication) {
        this.notifyApplication = notifyApplication;
    }

    public double getSuppressionSeconds() {
        return suppressionSeconds;
    }

    public void setSuppressionSeconds(double suppressionSeconds) {
        this.suppressionSeconds = suppressionSeconds;
    }
}
