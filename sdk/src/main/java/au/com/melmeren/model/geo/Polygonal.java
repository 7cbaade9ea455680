/*
 * Base for shapes held as an ordered list of Point vertices. Shapes are written to GeoJSON as a
 * single closed ring and read back by dropping the closing point. A bounding box cache is given a
 * value only through setCachedBoundingBox, and setVertices and setGeoJSONCoordinates reset it to
 * null.
 */
package au.com.melmeren.model.geo;

import au.com.melmeren.beans.DeepEquals;
import au.com.melmeren.util.InternalApi;
import au.com.melmeren.beans.Holder;
import au.com.melmeren.geojson.GeoJsonConverter;
import au.com.melmeren.model.geo.json.IGeoJSONGeometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Represents a shape defined by a list of vertices.
 */
public abstract class Polygonal extends Geometry implements IPolygonal, IGeoJSONGeometry {

    /**
     * Subclasses read and replace this list directly.
     */
    protected List<Point> vertices = new ArrayList<>();

    private BoundingBox boundingBox = null;

    public Polygonal() {
    }

    public Polygonal(Point... vertices) {
        // Adds the points in argument order.
        Collections.addAll(this.vertices, vertices);
    }

    public Polygonal(double... coordinates) {

        // The low bit of the length is 1 for odd counts (for example 5 & 1 = 1), so an unpaired
        // value is rejected.
        if ( (coordinates.length & 0x1) != 0) {
            throw new RuntimeException("Must be an even number of double values");
        }

        for (int i = 0; i < coordinates.length; i+=2) {
            // Each pair is (latitude, longitude): values 1, 2, 3, 4 yield the points (1, 2) and
            // (3, 4).
            addVertex(new Point(coordinates[i], coordinates[i + 1]));
        }
    }

    public void enumerateVertices(IVertexHandler vertexHandler) {

        final Holder<Boolean> stopped = new Holder<>(false);

        for (Point point : vertices) {
            // The handler sets the holder to true to stop after the current vertex.
            vertexHandler.handleVertex(point, stopped);
            if (stopped.get()) {
                break;
            }
        }
    }

    public List<Point> getVertices() {
        // Returns the live list, so changes made through it alter this shape.
        return vertices;
    }

    public int getVerticesSize() {
        return vertices.size();
    }

    public void setVertices(List<Point> vertices) {
        this.boundingBox = null;
        this.vertices = vertices;
    }

    public void addVertex(Point point) {
        // Appends without resetting the cached bounding box.
        vertices.add(point);
    }

    @InternalApi
    @Override
    public List<Object> getGeoJSONCoordinates(GeoJsonConverter converter) {
        List<Point> verticesCpy = new ArrayList<>(vertices);
        // Appends the first vertex again to close the ring, so A, B, C is written as A, B, C, A.
        // An empty vertex list throws IndexOutOfBoundsException here.
        verticesCpy.add(vertices.get(0));

        List<Object> list = converter.getWriter().getMapper().createList();
        list.add(converter.toCoordinateList(verticesCpy));

        return list;
    }

    @InternalApi
    @Override
    public void setGeoJSONCoordinates(List<Object> coordinates) {
        List<Point> newVertexList = GeoJsonConverter.toPoints((List<Object>) coordinates.get(0));
        // Drops the closing position the writer appended, so a written shape reads back with the
        // same vertices; an empty ring throws.
        newVertexList.remove(newVertexList.size()-1);
        this.boundingBox = null;
        this.vertices = newVertexList;
    }

    @InternalApi
    public BoundingBox getBoundingBox() {
        // Returns null until setCachedBoundingBox is called, and again after the vertices are
        // replaced.
        return boundingBox;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof Polygonal)) return false;

        Polygonal polygonal = (Polygonal) o;

        if (vertices != null ? !DeepEquals.valuesEqual(vertices, polygonal.vertices) : polygonal.vertices != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // List.hashCode combines each Point's hash in order.
        return vertices != null ? vertices.hashCode() : 0;
    }

    public boolean isValid(Holder<String> errorMessage) {
        return true;
    }

    @InternalApi
    @Override
    public Map<String, Object> getGeoJSONMetadata(GeoJsonConverter converter) {
        return null;
    }

    @InternalApi
    @Override
    public void setGeoJSONMetadata(Map<String, Object> properties) {
    }

    /**
     * Sets the cached bounding box.
     * @param boundingBox the bounding box to set.
     */
    public void setCachedBoundingBox(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }
}
