/*
 * Planar subclass. It measures box distances against the four box edges with the planar ops, and
 * it decides point-in-polygon by even-odd ray casting after a bounding-box prefilter.
 */
package au.com.melmeren.geo.distance;

import au.com.melmeren.bounds.BoundingBoxResolver;
import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.LineString;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;
import au.com.melmeren.model.geo.Polygonal;

import java.util.List;

public final class PlanarGeometryCalculator extends
		GeometryCalculator<au.com.melmeren.spatial.PlanarGeometryCalculator> {

	public PlanarGeometryCalculator() {
		super(new au.com.melmeren.spatial.PlanarGeometryCalculator());
	}

	// -------- Planar overrides

	@Override
	public double pointToBoxDistance(final Point point, final BoundingBox box) {
		if (boxContainsPoint(box, point))
			return 0;
		Point nw = box.getNorthWest();
		Point ne = box.getNorthEast();
		Point se = box.getSouthEast();
		Point sw = box.getSouthWest();
		double minimum = ops.distanceToSegment(point, nw, ne);
		double current = ops.distanceToSegment(point, ne, se);
		if (current < minimum)
			minimum = current;
		current = ops.distanceToSegment(point, se, sw);
		if (current < minimum)
			minimum = current;
		current = ops.distanceToSegment(point, sw, nw);
		if (current < minimum)
			minimum = current;

		return minimum;
	}

	@Override
	public double boxToPointDistance(BoundingBox box, Point point) {
		return pointToBoxDistance(point, box);
	}

	@Override
	public double boxDistance(BoundingBox a, BoundingBox b) {
		// Overlapping boxes are at distance zero, even when neither holds a vertex of the other.
		if (boxesIntersect(a, b))
			return 0;
		// NaN together with first makes the first vertex's distance the starting minimum. Boxes
		// that only touch fail the strict boxesIntersect test but still reach 0 here, because a
		// touching vertex lies on the other box's edge.
		double minimum = Double.NaN;
		boolean first = true;
		for (Point vertex : b.getVertices()) {
			double distance = boxToPointDistance(a, vertex);
			if (first || distance < minimum) {
				minimum = distance;
				first = false;
			}
		}
		// The nearest point may be a vertex of a, as for a narrow box beside a tall one.
		for (Point vertex : a.getVertices())
			minimum = Math.min(minimum, pointToBoxDistance(vertex, b));
		// Math.min with NaN yields NaN, so a box with no vertices would leave NaN; this assert
		// checks for that only when assertions are enabled.
		assert !Double.isNaN(minimum);
		return minimum;

	}

	@Override
	public boolean containsPoint(Point point, Polygonal polygonal) {
		if (polygonal instanceof LineString)
			return false;
		if (polygonal instanceof Polygon) {
			Polygon p = (Polygon) polygonal;
			BoundingBox box = BoundingBoxResolver.create(ops).resolve(p);
			// Points outside the polygon's bounding box, including points on its north or east
			// edge under the half-open test, are rejected before the ray cast.
			if (boxContainsPoint(box, point)) {
				boolean result = false;
				List<Point> vertices = p.getVertices();
				int verts = vertices.size();
				double px = point.getLongitude();
				double py = point.getLatitude();
				// even-odd ray casting over the polygon's edges
				for (int i = 0, j = verts - 1; i < verts; j = i++) {
					Point vi = au.com.melmeren.spatial.PlanarGeometryCalculator
							.asPlanar(vertices.get(i));
					Point vj = au.com.melmeren.spatial.PlanarGeometryCalculator
							.asPlanar(vertices.get(j));
					// j trails i and starts at the last vertex, so the first pair is the closing
					// edge. For a square with corners at 0 and 10 and the point (5, 5), only the
					// two vertical edges straddle latitude 5. Their crossings are at longitudes 0
					// and 10, and only 5 <= 10 toggles, so the point is inside.
					boolean viAtOrAbove = vi.getLatitude() >= py;
					{
						boolean vjAtOrAbove = vj.getLatitude() >= py;
						// An edge counts only when exactly one endpoint is at or above py. That
						// skips horizontal edges and guarantees that by differs from ay, so the
						// division below never divides by zero.
						if (viAtOrAbove != vjAtOrAbove) {
							double ax = vi.getLongitude();
							double ay = vi.getLatitude();
							double bx = vj.getLongitude();
							double by = vj.getLatitude();
							if (px <= (bx - ax) * (py - ay) / (by - ay) + ax) {
								result = !result;
							}
						}
					}
				}
				return result;
			}
		}
		return false;
	}

}
