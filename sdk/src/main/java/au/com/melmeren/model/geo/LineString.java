/*
 * Models an open path of points kept in the inherited vertex list, with the first and last entries
 * as its start and end. Unlike Polygonal, it writes its GeoJSON coordinates as a flat list of
 * [longitude, latitude] positions. There is no ring wrapper and no repeated closing point, and
 * coordinates are read back the same way.
 */
package au.com.melmeren.model.geo;

import au.com.melmeren.util.exception.NotImplementedException;
import au.com.melmeren.util.InternalApi;
import au.com.melmeren.geojson.GeoJSONType;
import au.com.melmeren.geojson.GeoJsonConverter;

import java.util.ArrayList;
import java.util.List;

public final class LineString extends Polygonal {

    public LineString() {
        type = "lineString";
    }

    /**
     * The start goes at index 0 and the end at index 1.
     */
    public LineString(Point start, Point end) {
        this.vertices.add(start);
        this.vertices.add(end);
        type = "lineString";
    }

    @Override
    public GeoJSONType getGeoJSONType() {
        return GeoJSONType.LineString;
    }

    @Override
    public Polygonal deepClone() {
        throw new NotImplementedException();
    }

    public Point getStart() {
        // Throws IndexOutOfBoundsException when there are no vertices.
        return vertices.get(0);
    }

    public Point getEnd() {
        return vertices.get(vertices.size() - 1);
    }

    public void setStart(Point start) {
        // On an empty list both setters append, so setStart then setEnd on a new LineString gives
        // two points. With exactly one vertex, setEnd replaces that same vertex instead of adding
        // a second.
        if( vertices.size() == 0 ) {
            vertices.add(start);
        } else {
            vertices.set(0, start);
        }
    }

    public void setEnd(Point end) {
        if( vertices.size() == 0 ) {
            vertices.add(end);
        } else {
            vertices.set(vertices.size() - 1, end);
        }
    }

    @InternalApi
    @Override
    public List<Object> getGeoJSONCoordinates(GeoJsonConverter converter) {
        List<Point> verticesCpy = new ArrayList<>(vertices);
        return converter.toCoordinateList(verticesCpy);
    }

    @InternalApi
    @Override
    public void setGeoJSONCoordinates(List<Object> coordinates) {

        List<Point> newVertexList = new ArrayList<>();

        for (Object vertexObj : coordinates) {
            List<Object> vertexCoords = (List<Object>)vertexObj;
            // Asserts only run when assertions are enabled; without them, fromPosition ignores any
            // extra values.
            assert vertexCoords.size() == 2;
            Point point = fromPosition(vertexCoords);
            newVertexList.add(point);
        }

        // Replaces the vertex list wholesale instead of editing the old one.
        this.vertices = newVertexList;
    }

    public static Point fromPosition(List<Object> coordinates) {

        assert coordinates.size() == 2;

        // Index 0 is longitude and index 1 is latitude. Values must be Double objects; an Integer
        // element throws ClassCastException.
        double lon = (Double)coordinates.get(0);
        double lat = (Double)coordinates.get(1);

        return new Point(lat, lon);
    }

}
