/*
 * Accessors for a feature's id, geometry, property map and creation time; GeoJSONFeatureCollection
 * reads the id to index features.
 */
package au.com.melmeren.model.geo.json;

import java.util.Date;
import java.util.Map;

public interface IGeoJSONFeature {

    IGeoJSONGeometry getGeoJSONGeometry();

    Map<String, Object> getGeoJSONProperties();

    String getID();

    Date getCreationTime();

    void setGeoJSONProperties(Map<String, Object> geoJSONProperties);

    void setID(String id);

    void setGeoJSONGeometry(IGeoJSONGeometry geoJSONGeometry);

    void setCreationTime(Date creationTime);

}
