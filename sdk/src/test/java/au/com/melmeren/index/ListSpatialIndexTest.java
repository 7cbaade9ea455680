/*
 * Checks that the list-backed spatial index answers intersection, containment and nearest queries
 * over two nested squares and a far circle, and that a filter removes a geometry from every query
 * kind.
 */
package au.com.melmeren.index;

import au.com.melmeren.geo.distance.PlanarGeometryCalculator;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class ListSpatialIndexTest {

    @Test
    public void queriesHonourTheFilter() {
        // Declared final so that the anonymous filter below can compare against small.
        final Polygon big = new Polygon(0, 0, 0, 10, 10, 10, 10, 0);
        final Polygon small = new Polygon(0, 0, 0, 4, 4, 4, 4, 0);
        Circle far = new Circle(30, 30, 1000);
        ListSpatialIndex<Geometry> index = new ListSpatialIndex<>(new PlanarGeometryCalculator());
        index.add(big);
        index.add(small);
        index.add(far);
        Point query = new Point(3, 3);

        assertEquals(new HashSet<>(Arrays.asList(big, small)), new HashSet<>(index.findIntersecting(query)));
        // The point (3, 3) lies in both squares, so findWithin returns both as well.
        assertEquals(new HashSet<>(Arrays.asList(big, small)), new HashSet<>(index.findWithin(query)));
        // one degree from the small square's edges, three from the big one's
        assertSame(small, index.findNearest(query));
        // Nothing lies near (50, 50), which gives an empty list.
        assertEquals(Collections.emptyList(), index.findIntersecting(new Point(50, 50)));

        index.setFilter(new SpatialFilter() {
            @Override
            public boolean accepts(Geometry geometry) {
                // Compares by identity, so only this exact instance is filtered out.
                return geometry != small;
            }
        });
        assertEquals(Collections.singletonList(big), index.findIntersecting(query));
        // findWithin is compared with a Set and findIntersecting with a List, matching the
        // collection kinds each returns.
        assertEquals(Collections.singleton(big), index.findWithin(query));
        assertSame(big, index.findNearest(query));
    }
}
