/*
 * A closed shape that inherits its vertex list and GeoJSON ring handling from Polygonal and
 * reports itself as a GeoJSON Polygon.
 */
package au.com.melmeren.model.geo;

import au.com.melmeren.util.exception.NotImplementedException;
import au.com.melmeren.geojson.GeoJSONType;

public final class Polygon extends Polygonal {

    public Polygon() {
        type = "polygon";
    }

    public Polygon(Point... points) {
        super(points);
        type = "polygon";
    }

    /**
     * Reads values in pairs as latitude then longitude; an odd count throws RuntimeException.
     */
    public Polygon(double... coordinates) {
        super(coordinates);
        type = "polygon";
    }

    @Override
    public GeoJSONType getGeoJSONType() {
        return GeoJSONType.Polygon;
    }

    @Override
    public Polygonal deepClone() {
        throw new NotImplementedException();
    }
}
