/*
 * Checks that the resolver, built on the planar calculator, returns north, east, south and west
 * bounds for a polygon and for a circle.
 */
package au.com.melmeren.bounds;

import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Polygon;
import au.com.melmeren.spatial.PlanarGeometryCalculator;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BoundingBoxResolverTest {

    final BoundingBoxResolver resolver = BoundingBoxResolver.create(new PlanarGeometryCalculator());

    @Test
    public void boundsOfPolygonAndCircle() {
        BoundingBox box = resolver.resolve(new Polygon(-2, 5, 3, 1, 7, 9, 1, -4));
        // The vertices (-2,5), (3,1), (7,9) and (1,-4) span latitudes -2 to 7 and longitudes -4 to
        // 9, hence north 7, east 9, south -2, west -4.
        assertEquals(new BoundingBox(7, 9, -2, -4), box);

        // 1000 m is 1000 * 360 / 40075000 degrees in the planar model
        double d = 1000 * 360 / 40075000d;
        box = resolver.resolve(new Circle(10, 20, 1000));
        assertEquals(10 + d, box.getNorth(), 1e-9);
        assertEquals(20 + d, box.getEast(), 1e-9);
        assertEquals(10 - d, box.getSouth(), 1e-9);
        assertEquals(20 - d, box.getWest(), 1e-9);
    }
}
