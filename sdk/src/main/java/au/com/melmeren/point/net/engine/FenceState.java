/*
 * Mutable record of one fence's state. It groups the fence and its identifiers with a tracked
 * location, a beacon event, zone details, extra text and a proximity. Every field starts null and
 * is set on its own through a plain setter. Zone id and name are not stored; they are read through
 * the held ZoneInfo.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.point.net.engine.filter.TrackedLocation;

class FenceState {

    private String label;
    private String fenceId;
    private String fenceName;
    private Fence fence;
    private TrackedLocation status;
    private Beacon event;
    private ZoneInfo zoneInfo;
    private String extraInfo;
    private Proximity proximity;

    /**
     * Returns null when no ZoneInfo has been set, so callers need not check getZoneInfo first.
     */
    public String getZoneId() {
        return (zoneInfo != null) ? zoneInfo.getZoneId() : null;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Fence getFence() {
        return fence;
    }

    public void setFence(Fence fence) {
        this.fence = fence;
    }

    /**
     * Like getZoneId, returns null when no ZoneInfo has been set.
     */
    public String getZoneName() {
        return (zoneInfo != null) ? zoneInfo.getZoneName() : null;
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

    public TrackedLocation getStatus() {
        return status;
    }

    public void setStatus(TrackedLocation status) {
        this.status = status;
    }

    public Beacon getEvent() {
        return event;
    }

    public void setEvent(Beacon event) {
        this.event = event;
    }

    public ZoneInfo getZoneInfo() {
        return zoneInfo;
    }

    /**
     * Changes what getZoneId and getZoneName return; passing null makes both return null.
     */
    public void setZoneInfo(ZoneInfo zoneInfo) {
        this.zoneInfo = zoneInfo;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public Proximity getProximity() {
        return proximity;
    }

    public void setProximity(Proximity proximity) {
        this.proximity = proximity;
    }
}
