/*
 * Holds one GeoJSON feature as a mutable bean: an id, a geometry, a map of properties and a
 * creation time. Each is set and read through the IGeoJSONFeature accessors, with no checks or
 * copying.
 */
package au.com.melmeren.model.geo.json;

import java.util.Date;
import java.util.Map;

public class GeoJSONFeature implements IGeoJSONFeature {

    private String id;
    private IGeoJSONGeometry geoJSONGeometry;
    /**
     * The setter keeps the caller's map itself, so later changes made through either reference
     * show in both.
     */
    private Map<String, Object> geoJSONProperties;
    private Date creationTime;

    @Override
    public IGeoJSONGeometry getGeoJSONGeometry() {
        return geoJSONGeometry;
    }

    @Override
    public void setGeoJSONGeometry(IGeoJSONGeometry geoJSONGeometry) {
        this.geoJSONGeometry = geoJSONGeometry;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public Date getCreationTime() {
        return creationTime;
    }

    @Override
    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    @Override
    public void setID(String id) {
        this.id = id;
    }

    @Override
    public void setGeoJSONProperties(Map<String, Object> geoJSONProperties) {
        this.geoJSONProperties = geoJSONProperties;
    }

    @Override
    public Map<String, Object> getGeoJSONProperties() {
        return geoJSONProperties;
    }

}
