/*
 * Returns a polygonal's bounding box. When getBoundingBox gives null, the box is found with a
 * single scan over the vertices, using the plain minimum and maximum of the raw latitude and
 * longitude values, and the result is handed to setCachedBoundingBox.
 */
package au.com.melmeren.bounds;

import au.com.melmeren.spatial.GeometryCalculator;
import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygonal;

/**
 *  Calculates polygon bounds
 */
public final class PolygonBoundsCalculator extends AbstractBoundsCalculator<Polygonal> {

    protected PolygonBoundsCalculator(GeometryCalculator calculator) {
        super(calculator);
    }

    @SuppressWarnings("unused")
    public BoundingBox calculate(Polygonal polygonal) {

        BoundingBox result = polygonal.getBoundingBox();

        if (result == null) {

            // Every bound is seeded from the first vertex, so these zeroes remain only when there
            // are no vertices; that gives a box of all zeros.
            double minLat = 0, maxLat = 0, minLon = 0, maxLon = 0;
            boolean first = true;
            for (Point vertex : polygonal.getVertices()) {
                double lat = vertex.getLatitude();
                double lon = vertex.getLongitude();
                if (first) {
                    maxLat = lat;
                    minLat = lat;
                    maxLon = lon;
                    minLon = lon;
                    first = false;
                } else {
                    // A value below minLat cannot also be above maxLat, because minLat never
                    // exceeds maxLat once seeded, so the else-if misses no case. For example,
                    // latitudes 3, 1, 5 end with minLat 1 and maxLat 5.
                    if (lat < minLat) {
                        minLat = lat;
                    } else if (lat > maxLat) {
                        maxLat = lat;
                    }

                    if (lon < minLon) {
                        minLon = lon;
                    } else if (lon > maxLon) {
                        maxLon = lon;
                    }
                }
            }

            // The constructor takes the arguments in the order max latitude, max longitude, min
            // latitude, min longitude.
            result = new BoundingBox(maxLat, maxLon, minLat, minLon);
            polygonal.setCachedBoundingBox(result);
        }

        return result;
    }
}
