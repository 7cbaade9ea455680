/*
 * Converts Points to and from GeoJSON coordinate arrays, which hold longitude before latitude.
 * Writing goes through a GeoJsonWriter, whose JsonMapper supplies the list instances. Reading is
 * static and parses the string form of each entry as a double. A static table maps GeoJSON types
 * to model classes.
 */
package au.com.melmeren.geojson;

import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;
import au.com.melmeren.model.geo.json.IGeoJSONGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts between points and GeoJSON coordinate lists in floating point degrees.
 */
public final class GeoJsonConverter {

    // Key for geometry metadata
    @SuppressWarnings("unused")
    private static String metadataKey = "%metadata";
    // Key for classname of json geometry type.
    @SuppressWarnings("unused")
    private static String geometryClassKey = "geometryClass";
    /**
     * This table is filled once in the static block below and has entries only for Polygon and
     * Point.
     */
    private static Map<GeoJSONType, Class<? extends IGeoJSONGeometry>> geometryClasses = new HashMap<GeoJSONType, Class<? extends IGeoJSONGeometry>>();

    static {
        // maps GeoJSON types to geometry classes
        geometryClasses.put(GeoJSONType.Polygon, Polygon.class);
        geometryClasses.put(GeoJSONType.Point, Point.class);
    }

    private final GeoJsonWriter writer;

    public GeoJsonWriter getWriter() {
        return writer;
    }

    public GeoJsonConverter() {
        this(new GeoJsonWriter());
    }

    /**
     *
     * @param writer used to write coordinates in GeoJSON order.
     */
    public GeoJsonConverter(GeoJsonWriter writer) {
        this.writer = writer;
    }

    @SuppressWarnings("unchecked")
    public List<Object> toCoordinates(Point point) {
        // The writer puts longitude first. For example, latitude -37.8 and longitude 144.9 become
        // [144.9, -37.8].
        return writer.toCoordinates(point.getLatitude(), point.getLongitude());
    }

    public static Point toPoint(List<Object> coordinates) {
        // The assert runs only when assertions are enabled. Otherwise a shorter list throws
        // IndexOutOfBoundsException, and any entries past the second are ignored.
        assert (coordinates.size() == 2);
        // This reverses the write order: index 1 is latitude and index 0 is longitude, so [144.9,
        // -37.8] gives latitude -37.8. Parsing through toString accepts either a Double or a
        // numeric String; other text throws NumberFormatException.
        return new Point(Double.parseDouble(coordinates.get(1).toString()), Double.parseDouble(coordinates.get(0).toString()));
    }

    public List<Object> toCoordinateList(List<Point> points) {

        // The outer list comes from the same mapper as the inner coordinate lists, so both levels
        // share one list type.
        List<Object> result = writer.getMapper().createList();

        for (Point p : points) {
            result.add(toCoordinates(p));
        }

        return result;
    }

    public static List<Point> toPoints(List<Object> coordinateList) {
        List<Point> result = new ArrayList<Point>();

        for (Object o : coordinateList) {
            assert (o instanceof List);
            // This cast is unchecked. When assertions are off, an element that is not a List
            // throws ClassCastException here.
            List<Object> coords = (List<Object>)o;
            assert (coords.size() == 2);
            result.add(toPoint(coords));
        }

        return result;
    }
}
