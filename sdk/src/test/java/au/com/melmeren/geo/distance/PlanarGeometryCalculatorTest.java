/*
 * Checks the planar calculator's distance, intersects and contains on a U-shaped polygon, a
 * square, circles, boxes and line segments. Coordinates are latitude then longitude in degrees,
 * and distances and radii are in metres. Each expected metre value is a degree count times
 * M_PER_DEGREE, which is about 111319.44 m.
 */
package au.com.melmeren.geo.distance;

import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.LineString;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlanarGeometryCalculatorTest {

    // The planar calculator takes a degree as 40075000 / 360 m on both axes.
    static final double M_PER_DEGREE = 40075000d / 360;

    final PlanarGeometryCalculator calc = new PlanarGeometryCalculator();

    // A U opening north (lat, lon pairs): bottom bar up to lat 3, arms at lon 0..3 and 7..10.
    final Polygon u = new Polygon(0, 0, 0, 10, 10, 10, 10, 7, 3, 7, 3, 3, 10, 3, 10, 0);
    final Polygon square = new Polygon(0, 0, 0, 10, 10, 10, 10, 0);
    final Circle circle = new Circle(0, 0, 1000);

    @Test
    public void distances() {
        Point north = new Point(1100 / M_PER_DEGREE, 0);
        // The point sits 1100 m north of the centre of a 1000 m circle, so it is 100 m from the
        // edge in either argument order.
        assertEquals(100, calc.distance(north, circle), 1e-6);
        assertEquals(100, calc.distance(circle, north), 1e-6);
        // 2 degrees east of the square's east edge
        assertEquals(2 * M_PER_DEGREE, calc.distance(new Point(5, 12), square), 1e-6);
        // perpendicular foot on the diagonal line: 5 / sqrt(2) degrees
        LineString diagonal = new LineString(new Point(0, 0), new Point(10, 10));
        assertEquals(5 / Math.sqrt(2) * M_PER_DEGREE, calc.distance(new Point(0, 5), diagonal), 1e-6);
        // beyond the line's end the distance is to the end point
        assertEquals(Math.sqrt(2) * M_PER_DEGREE, calc.distance(new Point(11, 11), diagonal), 1e-6);
        // The box spans longitudes 0 to 11, so longitude 12 lies one degree east of its edge, and
        // latitude 0 is on its south edge.
        assertEquals(M_PER_DEGREE, calc.distance(new Point(0, 12), new BoundingBox(10, 11, 0, 0)), 1e-6);
        // a box inside another, and a tall box whose nearest point is a vertex of the first
        assertEquals(0, calc.distance(new BoundingBox(5, 5, 1, 1), new BoundingBox(10, 10, 0, 0)), 0);
        // The second box spans longitudes 12 to 14, two degrees past the first box's east edge at
        // longitude 10.
        assertEquals(2 * M_PER_DEGREE, calc.distance(new BoundingBox(10, 10, 0, 0), new BoundingBox(15, 14, -5, 12)), 1e-6);
    }

    @Test
    public void intersects() {
        assertFalse(calc.intersects(circle, new Point(1100 / M_PER_DEGREE, 0)));
        assertTrue(calc.intersects(circle, new Point(900 / M_PER_DEGREE, 0)));
        // ray casting: in an arm and in the bar, but not in the notch between the arms
        assertTrue(calc.intersects(u, new Point(5, 1)));
        assertTrue(calc.intersects(u, new Point(1, 5)));
        assertFalse(calc.intersects(u, new Point(5, 5)));
        // boxes sharing only an edge do not intersect
        BoundingBox box = new BoundingBox(10, 10, 0, 0);
        assertFalse(calc.intersects(box, new BoundingBox(10, 20, 0, 10)));
        assertTrue(calc.intersects(box, new BoundingBox(15, 15, 5, 5)));
        // lines crossing, and a line whose box overlaps the other's but which does not cross it
        LineString diagonal = new LineString(new Point(0, 0), new Point(10, 10));
        assertTrue(calc.intersects(diagonal, new LineString(new Point(0, 10), new Point(10, 0))));
        // Every point of the second segment has a latitude above its longitude, so it never meets
        // the diagonal, where the two are equal.
        assertFalse(calc.intersects(diagonal, new LineString(new Point(6, 0), new Point(10, 3))));
        // a line through the notch crosses the U's edges without a vertex inside it
        assertTrue(calc.intersects(u, new LineString(new Point(5, -1), new Point(5, 11))));
        // a circle in the notch, and one a degree wide reaching into an arm
        assertFalse(calc.intersects(new Circle(5, 5, 1000), u));
        // The notch spans latitudes 3 to 10 and longitudes 3 to 7, so its centre (5, 5) lies two
        // degrees from the nearest edges and the 1000 m circle above stays inside it; a 2.5-degree
        // radius reaches half a degree past those edges.
        assertTrue(calc.intersects(new Circle(5, 5, 2.5 * M_PER_DEGREE), u));
        // Centred one degree east of the box's east edge, a 1.5-degree radius reaches in; from two
        // degrees away, as in the next line, it falls short.
        assertTrue(calc.intersects(box, new Circle(5, 11, 1.5 * M_PER_DEGREE)));
        assertFalse(calc.intersects(box, new Circle(5, 12, 1.5 * M_PER_DEGREE)));
    }

    @Test
    public void contains() {
        assertTrue(calc.contains(u, new Point(5, 1)));
        assertFalse(calc.contains(u, new Point(5, 5)));
        // A 4-degree circle at (5, 5) spans 1 to 9 on both axes, inside 0 to 10; at 6 degrees it
        // spans -1 to 11.
        assertTrue(calc.contains(square, new Circle(5, 5, 4 * M_PER_DEGREE)));
        assertFalse(calc.contains(square, new Circle(5, 5, 6 * M_PER_DEGREE)));
        // The box corners are sqrt(2), about 1.41, degrees from the centre, inside the 2-degree
        // radius.
        assertTrue(calc.contains(new Circle(0, 0, 2 * M_PER_DEGREE), new BoundingBox(1, 1, -1, -1)));
        assertTrue(calc.contains(new BoundingBox(10, 10, 0, 0), new BoundingBox(5, 5, 1, 1)));
        // North 11 goes past the outer box's north edge at 10.
        assertFalse(calc.contains(new BoundingBox(10, 10, 0, 0), new BoundingBox(11, 5, 1, 1)));
        // a line encloses nothing
        assertFalse(calc.contains(new LineString(new Point(0, 0), new Point(10, 10)), new Point(5, 5)));
    }
}
