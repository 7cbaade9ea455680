/*
 * Fence description handed to apps; unlike BeaconInfo its setters are public, so apps can change
 * every field except the id.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.model.geo.Geometry;

// A fence as handed to apps
public class FenceInfo {

    private String id;
    private String name;
    private String description;
    private String applicationId;
    private Geometry geometry;

    /**
     * The id is fixed here and has no setter; name, description, application id and geometry stay
     * null until set.
     */
    public FenceInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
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

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    /**
     * The geometry is stored as the given reference, not copied.
     */
    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
