/*
 * Constants are spelled exactly as the GeoJSON geometry type names, so name() yields each one.
 */
package au.com.melmeren.geojson;

public enum GeoJSONType {
    Point, MultiPoint, LineString, MultiLineString, Polygon, MultiPolygon, GeometryCollection
}
