/*
 * Models a latitude/longitude box that stores only its north-east and south-west corner points and
 * derives the other two corners when asked. It converts to and from a GeoJSON Polygon ring. Its
 * single-edge getters and setters read and write through to those two corner Point objects. Vertex
 * listing and enumeration both walk the corners in the order north-west, north-east, south-east,
 * south-west.
 */
package au.com.melmeren.model.geo;

import au.com.melmeren.util.InternalApi;
import au.com.melmeren.beans.Holder;
import au.com.melmeren.geojson.GeoJSONType;
import au.com.melmeren.geojson.GeoJsonConverter;
import au.com.melmeren.geo.mapping.JsonMapper;
import au.com.melmeren.model.geo.json.IGeoJSONGeometry;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BoundingBox extends Geometry implements IGeoJSONGeometry, Cloneable {

    /**
     * Jackson treats this field as the forward side of a managed/back reference pair and
     * serializes it normally.
     */
    @JsonManagedReference
    private Point northEast;

    @JsonManagedReference
    private Point southWest;

    /**
     * Creates a bounding box that represent the whole world.
     * @return A bounding box representing the whole world.
     */
    public static BoundingBox createGlobalBounds() {
        // Each call returns a new instance with latitudes ±90 and longitudes ±180, so callers may
        // change it without affecting other callers.
        return new BoundingBox(90d,180d,-90d,-180d);
    }

    public BoundingBox() {
        // All four coordinates are zero, so both corners sit at the origin and the box has no
        // extent.
        this(0,0,0,0);
    }

    public BoundingBox(double northeastLat, double northeastLon, double southwestLat, double southwestLon) {
        // Each corner takes latitude first, then longitude, matching Point's constructor order.
        this(new Point(northeastLat, northeastLon), new Point(southwestLat, southwestLon));
    }

    public BoundingBox(Point northEast, Point southWest) {
        type = "boundingBox";
        this.northEast = northEast;
        this.southWest = southWest;
    }

    @Override
    public GeoJSONType getGeoJSONType() {
        return GeoJSONType.Polygon;
    }

    @Override
    public List<Object> getGeoJSONCoordinates(GeoJsonConverter converter) {

        JsonMapper factory = converter.getWriter().getMapper();
        List<Object> topList = factory.createList();
        List<Object> ring = factory.createList();
        List<Object> nw = factory.createList();
        List<Object> ne = factory.createList();
        List<Object> se = factory.createList();
        List<Object> sw = factory.createList();

        // North-west takes the north-east latitude and the south-west longitude; south-east takes
        // the reverse.
        Point northWest = getNorthWest();
        Point southEast = getSouthEast();

        //North west point
        nw.add(northWest.getLongitude());
        nw.add(northWest.getLatitude());

        //North east point
        ne.add(northEast.getLongitude());
        ne.add(northEast.getLatitude());

        //South east point
        se.add(southEast.getLongitude());
        se.add(southEast.getLatitude());

        //South west point
        sw.add(southWest.getLongitude());
        sw.add(southWest.getLatitude());

        //Goes now through a list of 5 points: NW, NE, SE, SW and NW again
        ring.add(nw);
        ring.add(ne);
        ring.add(se);
        ring.add(sw);
        // Repeating the first position closes the ring, as GeoJSON polygon rings require.
        ring.add(nw);

        // A GeoJSON Polygon holds a list of rings; this box has only the outer one.
        topList.add(ring);

        return topList;
    }

    @Override
    public Map<String, Object> getGeoJSONMetadata(GeoJsonConverter converter) {
        // A box writes no extra GeoJSON properties.
        return null;
    }

    @Override
    public void setGeoJSONCoordinates(List<Object> coordinates) {
        // Reads only the first ring and takes positions 1 and 3 as north-east and south-west, the
        // order getGeoJSONCoordinates writes. Positions 0, 2 and 4 are ignored, so a ring in any
        // other order yields the wrong corners.
        List<Object> ring = (List<Object>) coordinates.get(0);

        this.northEast = GeoJsonConverter.toPoint((List<Object>) ring.get(1));
        this.southWest = GeoJsonConverter.toPoint((List<Object>) ring.get(3));
    }

    @Override
    public void setGeoJSONMetadata(Map<String, Object> metadata) {

    }

    public Point getSouthWest() {
        return southWest;
    }

    public void setSouthWest(Point southWest) {
        this.southWest = southWest;
    }

    public Point getNorthEast() {
        return northEast;
    }

    public void setNorthEast(Point northEast) {
        this.northEast = northEast;
    }

    public Point getNorthWest() {
        // Returns a new Point on each call, so changing it leaves the box unchanged.
        return new Point(northEast.getLatitude(), southWest.getLongitude());
    }

    public Point getSouthEast() {
        return new Point(southWest.getLatitude(), northEast.getLongitude());
    }

    @InternalApi
    public double getWest() {
        return southWest.getLongitude();
    }

    @InternalApi
    public void setWest(double lon) {
        // Writes through to the stored corner object, so holders of getSouthWest see the change.
        // Point.setLongitude also wraps the value by remainder of 360, so 540 becomes 180.
        southWest.setLongitude(lon);
    }

    @InternalApi
    public double getNorth() {
        return northEast.getLatitude();
    }

    @InternalApi
    public void setNorth(double lat) {
        // Latitude is stored as given, without clamping.
        northEast.setLatitude(lat);
    }

    @InternalApi
    public double getEast() {
        return northEast.getLongitude();
    }

    @InternalApi
    public void setEast(double lon) {
        // Same write-through and remainder-of-360 wrapping as setWest.
        northEast.setLongitude(lon);
    }

    @InternalApi
    public double getSouth() {
        return southWest.getLatitude();
    }

    @InternalApi
    public void setSouth(double lat) {
        southWest.setLatitude(lat);
    }

    @Override
    public Object clone() {
        // Clones both corners, so the copy shares no Point with this box.
        return new BoundingBox((Point) northEast.clone(), (Point) southWest.clone());
    }

    @Override
    public boolean equals(Object that) {

        if (this == that) {
            return true;
        }

        if (!(that instanceof BoundingBox)) {
            return false;
        }

        BoundingBox o = (BoundingBox)that;

        // The comparison is null-safe: two null corners count as equal.
        if (northEast != null ? !northEast.equals(o.northEast) : o.northEast != null) {
            return false;
        }

        if (southWest != null ? !southWest.equals(o.southWest) : o.southWest != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Folds the same two fields that equals compares, so equal boxes hash equally.
        result = 31 * result + ( northEast != null ? northEast.hashCode() : 0 );
        result = 31 * result + ( southWest != null ? southWest.hashCode() : 0 );
        return result;
    }

    @JsonIgnore
    public List<Point> getVertices() {
        // North-west and south-east are fresh objects, while north-east and south-west are the
        // stored instances.
        List<Point> vertices = new ArrayList<>();
        vertices.add(getNorthWest());
        vertices.add(getNorthEast());
        vertices.add(getSouthEast());
        vertices.add(getSouthWest());
        return vertices;
    }

    public void enumerateVertices(IPolygonal.IVertexHandler vertexHandler) {

        // The handler sets this holder to true to stop the walk after the current vertex.
        final Holder<Boolean> stopped = new Holder<>(false);

        for (Point point : getVertices()) {
            vertexHandler.handleVertex(point, stopped);
            if (stopped.get()) {
                break;
            }
        }
    }
}
