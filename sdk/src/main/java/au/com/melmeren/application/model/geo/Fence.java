/*
 * A geofence with an id, name, description, display color, owning application id, a geometry and a
 * Low or High accuracy level. It is a spatial object whose geometry is returned as stored, which
 * may be null if it was never set. It declares no equals or hashCode, so two Fence objects are
 * equal only when they are the same instance.
 */
package au.com.melmeren.application.model.geo;

import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.ISpatialObject;

/** A geofence of a zone; the description's wire key is "decription". */
public class Fence implements ISpatialObject {

    public enum Accuracy { Low, High }

    private String ID;

    private String name;

    private String decription;

    private String color;

    private String applicationId;

    private Geometry geometry;

    /**
     * Null until set, so callers must handle a missing accuracy as well as Low and High.
     */
    private Accuracy accuracy;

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
        return decription;
    }

    public void setDescription(String description) {
        this.decription = description;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public Accuracy getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Accuracy accuracy) {
        this.accuracy = accuracy;
    }
}
