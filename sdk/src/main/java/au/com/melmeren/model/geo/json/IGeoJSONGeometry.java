/*
 * Describes a geometry by its GeoJSON type, coordinates and metadata; reading coordinates or
 * metadata takes a GeoJsonConverter, while the setters take already-built lists and maps.
 */
package au.com.melmeren.model.geo.json;

import au.com.melmeren.geojson.GeoJSONType;
import au.com.melmeren.geojson.GeoJsonConverter;

import java.util.List;
import java.util.Map;

public interface IGeoJSONGeometry {

    GeoJSONType getGeoJSONType();

    List<Object> getGeoJSONCoordinates(GeoJsonConverter geoJsonConverter);

    Map<String, Object> getGeoJSONMetadata(GeoJsonConverter geoJsonConverter);

    void setGeoJSONCoordinates(List<Object> geoJSONCoordinates);

    void setGeoJSONMetadata(Map<String, Object> geoJSONMetadata);

}
