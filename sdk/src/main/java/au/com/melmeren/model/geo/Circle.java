/*
 * Models a circle given by a centre point and a radius in metres. It writes the circle to GeoJSON
 * as a Polygon of 16 points placed on a sphere of mean Earth radius. A polygon can't be read back
 * into an exact circle, so the centre and radius also travel in the GeoJSON metadata, and reading
 * restores the circle from that metadata alone.
 */
package au.com.melmeren.model.geo;

import au.com.melmeren.util.InternalApi;
import au.com.melmeren.geojson.GeoJSONType;
import au.com.melmeren.geojson.GeoJsonConverter;
import au.com.melmeren.model.geo.json.IGeoJSONGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Circle extends Geometry implements IGeoJSONGeometry {

    private double radius;

    private Point center;

    public Circle() {
        // Uses the shared static Point.Origin instance as the centre, so changing the centre of a
        // default circle through its setters also changes Point.Origin.
        this(Point.Origin, 0);
    }

    public Circle(double centerLat, double centerLon, double radius) {
        this(new Point(centerLat, centerLon), radius);
    }

    public Circle(Point center, double radius) {
        type = "circle";
        setCenter(center);
        setRadius(radius);
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public Point getCenter() {
        return center;
    }

    public void setCenter(Point center) {
        this.center = center;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Circle)) return false;

        Circle circle = (Circle) o;

        // Double.compare treats NaN as equal to itself and tells 0.0 apart from -0.0.
        if (Double.compare(circle.radius, radius) != 0) return false;
        if (!center.equals(circle.center)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        long temp;
        // Folds the 64-bit pattern into an int, in line with the Double.compare-based equality.
        temp = Double.doubleToLongBits(radius);
        int result = (int) (temp ^ (temp >>> 32));
        result = 31 * result + center.hashCode();
        return result;
    }

    @Override
    public GeoJSONType getGeoJSONType() {
        return GeoJSONType.Polygon;
    }

    @InternalApi
    @Override
    public List<Object> getGeoJSONCoordinates(GeoJsonConverter converter) {

        List<Point> points = new ArrayList<>();

        Point firstPoint = null;
        // The step is 2π/16, which is 22.5 degrees between neighbouring points.
        double increment = Math.PI * 2 / 16;

        for (int i = 0; i < 16; i++) {
            // The angle acts as a bearing from north toward east: 0 moves due north and π/2 moves
            // due east.
            Point p = pointAtOffset(center, increment * i, radius);
            points.add(p);
            if (i == 0)
                firstPoint = p;
        }

        // The loop runs 16 times, so firstPoint is always set here; repeating it closes the ring.
        if (firstPoint != null) {
            points.add(firstPoint);
        }

        List<Object> list = converter.getWriter().getMapper().createList();
        // Wraps the single ring in an outer list, which is the GeoJSON Polygon layout.
        list.add(converter.toCoordinateList(points));

        return list;
    }

    @InternalApi
    @Override
    public Map<String, Object> getGeoJSONMetadata(GeoJsonConverter converter) {

        Map<String, Object> properties = converter.getWriter().getMapper().createMap();
        // Writes the centre in the converter's coordinate form and the radius as a plain number;
        // setGeoJSONMetadata reads these two keys back.
        properties.put("center", converter.toCoordinates(center));
        properties.put("radius", radius);

        return properties;
    }

    @InternalApi
    @Override
    public void setGeoJSONCoordinates(List<Object> coordinates) {
        // Center and radius are read from the metadata instead.
    }

    @InternalApi
    @Override
    public void setGeoJSONMetadata(Map<String, Object> properties) {
        center = GeoJsonConverter.toPoint((List<Object>)properties.get("center"));
        // Accepts any Number, so an integer radius works; a missing key throws
        // NullPointerException.
        radius = ((Number) properties.get("radius")).doubleValue();
    }

    private Point pointAtOffset(Point origin, double angle, double radius) {

        // Mean Earth radius. Dividing a distance by R gives the angular distance in radians.
        double R = 6371000; // metres
        double rLat = Math.toRadians(origin.getLatitude());
        double rLon = Math.toRadians(origin.getLongitude());

        // Spherical destination-point formula. Example: centre (0, 0), radius 111195 m and angle 0
        // give radius/R ≈ 0.01745 rad (1°), so lat = asin(sin 1°) = 1° and lon = 0 + atan2(0, cos
        // 1°) = 0.
        double lat = Math.asin(Math.sin(rLat) * Math.cos(radius/R)
                + Math.cos(rLat) * Math.sin(radius/R) * Math.cos(angle));

        // Longitude is not normalised, so points near the antimeridian can fall outside ±180.
        double lon = rLon + Math.atan2(Math.sin(angle) * Math.sin(radius/R) * Math.cos(rLat),
                Math.cos(radius/R) - Math.sin(rLat) * Math.sin(lat));

        lat = Math.toDegrees(lat);
        lon = Math.toDegrees(lon);

        return new Point(lat, lon);
    }
}
