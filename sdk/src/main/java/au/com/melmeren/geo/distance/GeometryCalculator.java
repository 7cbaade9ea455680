/*
 * Answers distance, intersection and containment questions between points, bounding boxes, circles
 * and polygonals, and subclasses supply box distance and point-in-polygonal tests. Every
 * measurement goes through ops, and the bounding-box helper is built from that same ops. Polygonal
 * cases walk edges with ops.forEachSegment and small visitor objects that write into Holder
 * instances. A Double minimum starts at NaN so that the first measured edge always replaces it,
 * and a visitor may set done to ask the walk to stop early. The dispatchers distance, intersects
 * and contains choose a pair method from the runtime types of their arguments.
 */
package au.com.melmeren.geo.distance;

import au.com.melmeren.beans.Holder;
import au.com.melmeren.util.errors.UnsupportedGeometryException;
import au.com.melmeren.bounds.BoundingBoxResolver;
import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;
import au.com.melmeren.model.geo.Polygonal;

import java.util.HashMap;
import java.util.Map;

public abstract class GeometryCalculator<TF extends au.com.melmeren.spatial.GeometryCalculator> {

	/**
	 * Static, so every calculator instance in the process shares this one map; its keys are
	 * calculator classes and its values are calculator instances.
	 */
	public static Map<Class<? extends GeometryCalculator<?>>, GeometryCalculator<?>> calculators =
			new HashMap<Class<? extends GeometryCalculator<?>>, GeometryCalculator<?>>();

	protected final BoundingBoxResolver helper;
	protected final TF ops;

	/**
	 * ops must be assigned before BoundingBoxResolver.create runs, because the resolver is built
	 * from it, so boxes resolved by helper follow the same geometry as the distances.
	 */
	protected GeometryCalculator(TF ops) {
		this.ops = ops;
		helper = BoundingBoxResolver.create(ops);
	}

	public double pointDistance(Point point1, Point point2) {
		return ops.distance(point1, point2);
	}

	public abstract double pointToBoxDistance(Point point, BoundingBox box);

	/**
	 * Distance from the centre minus the radius, floored at zero. A centre 10 away with radius 3
	 * gives 7; a centre 2 away gives 0, because the point lies inside.
	 */
	public double pointToCircleDistance(Point point, Circle circle) {
		return Math.max(this.pointDistance(circle.getCenter(), point)
				- circle.getRadius(), 0);
	}

	/**
	 * Smallest point-to-segment distance over the polygonal's edges. PointEdgeDistanceVisitor
	 * snaps any value of at most 1e-13 to 0 and ends the walk there, and if no edge is visited the
	 * NaN start value is returned.
	 */
	public double pointToPolygonalDistance(Point point, Polygonal polygonal) {
		Holder<Double> distance = new Holder<>();
		Holder<Double> minimum = new Holder<>(Double.NaN);
		ops.forEachSegment(polygonal.getVertices(), new PointEdgeDistanceVisitor(this, distance, point, minimum), polygonal instanceof Polygon);
		return minimum.get();
	}

	// ======== box distances

	public double boxToPointDistance(BoundingBox box, Point point) {
		return this.pointToBoxDistance(point, box);
	}

	public abstract double boxDistance(BoundingBox a, BoundingBox b);

	/**
	 * Same clamped subtraction, measured from the box to the centre: a centre 5 from the box with
	 * radius 2 gives 3.
	 */
	public double boxToCircleDistance(BoundingBox box, Circle circle) {
		return Math.max(0, this.boxToPointDistance(box, circle.getCenter())
				- circle.getRadius());
	}

	/**
	 * Measures between outlines only. Two outlines that do not cross are nearest at a vertex of
	 * one and an edge of the other, so this runs two passes with the roles swapped, sharing one
	 * minimum that starts at NaN.
	 */
	public double boxToPolygonalDistance(BoundingBox box, Polygonal polygonal) {
		Holder<Double> minimum = new Holder<>(Double.NaN);

		// Pass one pairs each polygonal edge with the four box vertices and stops early once the
		// minimum is 1e-13 or less.
		ops.forEachSegment(polygonal.getVertices(), new BoxEdgeVisitor(this, box, minimum), polygonal instanceof Polygon);

		// Pass two hands each box edge, always walked with true, to PolygonalEdgeVisitor against
		// the polygonal's vertices.
		ops.forEachSegment(box.getVertices(), new PolygonalEdgeVisitor(this, polygonal, minimum), true);

		return minimum.get();
	}

	// ========= circle distances

	public double circleToPointDistance(Circle circle, Point point) {
		return this.pointToCircleDistance(point, circle);
	}

	public double circleToBoxDistance(Circle circle, BoundingBox box) {
		return this.boxToCircleDistance(box, circle);
	}

	/**
	 * Gap between the rims: centres 10 apart with radii 3 and 4 give 3, and overlapping circles
	 * give 0.
	 */
	public double circleDistance(Circle a, Circle b) {
		return Math.max(0,
				pointDistance(a.getCenter(), b.getCenter()) - (a.getRadius() + b.getRadius()));
	}

	public double circleToPolygonalDistance(Circle circle, Polygonal polygonal) {
		return polygonalToCircleDistance(polygonal, circle);
	}

	public double polygonalToPointDistance(Polygonal polygonal, Point point) {
		return this.pointToPolygonalDistance(point, polygonal);
	}

	public double polygonalToBoxDistance(Polygonal polygonal, BoundingBox box) {
		return this.boxToPolygonalDistance(box, polygonal);
	}

	public double polygonalToCircleDistance(Polygonal polygonal, Circle circle) {
		// Math.max returns NaN when either argument is NaN, so a polygonal with no visited edge
		// gives NaN here, not 0.
		return Math.max(0, pointToPolygonalDistance(circle.getCenter(), polygonal) - circle.getRadius());
	}

	public double polygonalDistance(Polygonal a, Polygonal b) {
		// Shared by both passes: a's edges are searched against b, then b's edges against a, and
		// the value left after both is returned as is.
		Holder<Double> minimum = new Holder<>(Double.NaN);
		ops.forEachSegment(a.getVertices(), new PolygonEdgeSearch(this, b, minimum), a instanceof Polygon);
		ops.forEachSegment(b.getVertices(), new PolygonSideSearch(this, a, minimum), b instanceof Polygon);
		return minimum.get();
	}

	/**
	 * Test whether the point lies within the box.
	 *
	 * @param a
	 *            the point
	 * @param b
	 *            the box
	 * @return <code>true</code> if the box contains the point
	 */
	public boolean pointWithinBox(final Point a, final BoundingBox b) {
		return boxContainsPoint(b, a);
	}

	public boolean samePoint(Point a, Point b) {
		return a.equals(b);
	}

	public boolean pointWithinCircle(final Point a, final Circle circle) {
		return circleContainsPoint(circle, a);
	}

	public abstract boolean containsPoint(Point point, Polygonal polygonal);

	public boolean boxContainsPoint(BoundingBox box, Point point) {
		// Half-open test: the south and west edges are inside, the north and east edges are not.
		// With south 0 and north 10, a latitude of 0 matches and 10 does not. A box whose west
		// exceeds its east contains no point.
		return point.getLatitude() >= box.getSouth()
				&& point.getLatitude() < box.getNorth()
				&& point.getLongitude() >= box.getWest()
				&& point.getLongitude() < box.getEast();
	}

	public boolean boxesIntersect(BoundingBox a, BoundingBox b) {
		// Strict comparisons, so boxes that only share an edge or a corner do not intersect: with
		// a.east 5 and b.west 5, the test a.east > b.west fails.
		return (a.getWest() < b.getEast()) && (a.getEast() > b.getWest())
				&& (a.getSouth() < b.getNorth()) && (a.getNorth() > b.getSouth());
	}

	/**
	 * Returns at the first test that succeeds. The centre inside the box comes first. Then each of
	 * the four segments through hiCorner, the north-east corner, loCorner and the south-west
	 * corner is tested in turn, and any segment within the radius, boundary included, counts.
	 */
	public boolean boxIntersectsCircle(BoundingBox box, Circle circle) {
		Point hiCorner = new Point(box.getNorth(), box.getWest());
		Point loCorner = new Point(box.getSouth(), box.getEast());
		Point center = circle.getCenter();
		double radius = circle.getRadius();
		if (boxContainsPoint(box, center))
			return true;
		if (ops.distanceToSegment(center, hiCorner, box.getNorthEast()) <= radius)
			return true;
		if (ops.distanceToSegment(center, box.getNorthEast(), loCorner) <= radius)
			return true;
		if (ops.distanceToSegment(center, loCorner, box.getSouthWest()) <= radius)
			return true;
		return ops.distanceToSegment(center, box.getSouthWest(), hiCorner) <= radius;
	}

	/**
	 * Three stages, each reached only when the earlier ones found nothing: a vertex inside the
	 * box, an edge crossing the box found by BoundingBoxSearch, and, for a Polygon, a box corner
	 * inside it, which covers a box lying wholly within the polygon.
	 */
	public boolean boxIntersectsPolygonal(BoundingBox box, Polygonal polygonal) {
		boolean anyVertexInBox = false;
		// No vertices is never an intersection, and a single vertex becomes a point test that
		// returns at once; otherwise the scan ends at the first vertex found inside the box.
		switch (polygonal.getVerticesSize()) {
		case 0:
			return false;
		case 1:
			return this.boxContainsPoint(box, polygonal.getVertices().get(0));
		default:
			for (Point pp : polygonal.getVertices()) {
				if (this.boxContainsPoint(box, pp)) {
					anyVertexInBox = true;
					break;
				}
			}
			break;
		}

		if (!anyVertexInBox) {
			// If the polygonal's own bounding box misses this box, no edge can cross it, so the
			// edge search is skipped; BoundingBoxSearch reports a crossing by leaving a non-null
			// point in found.
			BoundingBox otherBox = helper.resolve(polygonal);
			if (!boxesIntersect(box, otherBox))
				return false;

			// An edge may still cross the box without any vertex lying inside it.

			Holder<Point> found = new Holder<>();
			ops.forEachSegment(polygonal.getVertices(),
					new BoundingBoxSearch(this, box, found),
					polygonal instanceof Polygon);

			if (found.get() != null)
				anyVertexInBox = true;
		}

		if (!anyVertexInBox) {
			// Only a Polygon has an interior, so a LineString that passed neither earlier stage
			// returns false.
			if (polygonal instanceof Polygon) {
				for (Point corner : box.getVertices()) {
					if (containsPoint(corner, (Polygon) polygonal)) {
						anyVertexInBox = true;
						break;
					}
				}
			}
		}
		return anyVertexInBox;
	}

	public boolean circleContainsPoint(Circle circle, Point point) {
		// Inclusive: a point exactly one radius from the centre is contained.
		return pointDistance(circle.getCenter(), point) <= circle.getRadius();
	}

	public boolean circleIntersectsBox(Circle circle, BoundingBox box) {
		return boxIntersectsCircle(box, circle);
	}

	public boolean circlesIntersect(Circle circle1, Circle circle2) {
		// Strict: circles that only touch, with centres 7 apart and radii 3 and 4, do not
		// intersect.
		return pointDistance(circle1.getCenter(), circle2.getCenter())
				< circle1.getRadius() + circle2.getRadius();
	}
	
	public boolean circleIntersectsPolygonal(Circle circle, Polygonal polygonal) {
		// For a Polygon, a centre inside it settles the answer without walking any edge, which
		// also covers a circle lying wholly inside the polygon; otherwise CircleSearch walks the
		// edges and sets known.
		Holder<Boolean> known = new Holder<>(false);
		// This is the case where the circle's centre lies inside a polygon
		if (polygonal instanceof Polygon
				&& polygonalContainsPoint((Polygon) polygonal, circle.getCenter())) {
			known.set(true);
		}
		else {
			ops.forEachSegment(polygonal.getVertices(),
					new CircleSearch(this, circle, known), polygonal instanceof Polygon);
		}
		return known.get();
	}

	public boolean polygonalContainsPoint(Polygonal polygonal, Point point) {
		return containsPoint(point, polygonal);
	}

	public boolean polygonalIntersectsBox(Polygonal polygonal, BoundingBox other) {
		return boxIntersectsPolygonal(other, polygonal);
	}

	public boolean polygonalIntersectsCircle(Polygonal polygonal, Circle other) {
		return circleIntersectsPolygonal(other, polygonal);
	}

	/**
	 * Test whether two polygonals intersect: their edges meet, or a vertex of
	 * one lies inside the other when that other is a polygon.
	 *
	 * @param polygonal1
	 *            first polygonal
	 * @param polygonal2
	 *            second polygonal
	 */
	public boolean polygonalsIntersect(Polygonal polygonal1, Polygonal polygonal2) {
		// Cheapest rejection first: if the two bounding boxes do not overlap, none of the later
		// tests can succeed.
		BoundingBox box1 = helper.resolve(polygonal1);
		BoundingBox box2 = helper.resolve(polygonal2);
		// easiest check...
		if (!boxesIntersect(box1, box2))
			return false;

		boolean intersecting = false;
		Holder<Point> found = new Holder<>();
		ops.forEachSegment(polygonal1.getVertices(), new PolygonVertexSearch(this, polygonal2, found), polygonal1 instanceof Polygon);
		if (found.get() != null)
			intersecting = true;

		// This is the case where a vertex of polygonal2 lies inside
		// polygon 1
		if (!intersecting && polygonal1 instanceof Polygon) {
			for (Point p : polygonal2.getVertices()) {
				if (containsPoint(p, polygonal1)) {
					return true;
				}
			}
		}

		// This is the case where a vertex of polygonal1 lies inside
		// polygon 2
		if (!intersecting && polygonal2 instanceof Polygon) {
			for (Point p : polygonal1.getVertices()) {
				if (containsPoint(p, polygonal2)) {
					return true;
				}
			}
		}
		return intersecting;
	}

	public boolean boxCoversPoint(BoundingBox box, Point point) {
		return boxContainsPoint(box, point);
	}

	public boolean boxContainsBox(BoundingBox a, BoundingBox b) {
		// Inclusive on all four sides, so a box contains itself.
		return (a.getSouth() <= b.getSouth() && a.getNorth() >= b.getNorth()
				&& a.getEast() >= b.getEast() && a.getWest() <= b.getWest());
	}

	public boolean boxContainsCircle(BoundingBox box, Circle circle) {
		boolean result = false;
		// The centre must be covered under the half-open test, and each of the four edge segments
		// must be at least one radius away, so a circle touching an edge still counts as
		// contained.
		if (boxCoversPoint(box, circle.getCenter())) {
			Point hiCorner = new Point(box.getNorth(), box.getWest());
			Point loCorner = new Point(box.getSouth(), box.getEast());
			Point center = circle.getCenter();
			double radius = circle.getRadius();
			result = (ops.distanceToSegment(center, hiCorner, box.getNorthEast()) >= radius
					&& ops.distanceToSegment(center, box.getNorthEast(), loCorner) >= radius
					&& ops.distanceToSegment(center, loCorner, box.getSouthWest()) >= radius && ops.distanceToSegment(
							center, box.getSouthWest(), hiCorner) >= radius);
		}
		return result;
	}

	public boolean boxContainsPolygonal(BoundingBox a, Polygonal b) {
		// Throws instead of returning false, so contains() passes the exception on for this pair.
		throw new UnsupportedGeometryException();
	}

	public boolean circleCoversPoint(Circle circle, Point point) {
		return circleContainsPoint(circle, point);
	}

	public boolean circleContainsBox(Circle circle, BoundingBox box) {
		// Check all four corners are within the radius of the circle.
		Point hiCorner = new Point(box.getNorth(), box.getWest());
		Point loCorner = new Point(box.getSouth(), box.getEast());
		Point rhCorner = new Point(box.getNorth(), box.getEast());
		Point lhCorner = new Point(box.getSouth(), box.getWest());
		Point center = circle.getCenter();
		double radius = circle.getRadius();
		return ops.distance(center, hiCorner) <= radius && ops.distance(center, loCorner) <= radius
				&& ops.distance(center, rhCorner) <= radius && ops.distance(center, lhCorner) <= radius;
	}

	/**
	 * Tests whether circle2 lies entirely inside circle1.
	 */
	public boolean circleContainsCircle(Circle circle1, Circle circle2) {
		// Centres 2 apart with radii 5 and 3 give 2 + 3 <= 5, which is true, so an internally
		// tangent circle is contained.
		return ops.distance(circle1.getCenter(), circle2.getCenter())
				+ circle2.getRadius() <= circle1.getRadius();
	}


	public boolean circleContainsPolygonal(Circle circle, Polygonal polygonal) {
		throw new UnsupportedGeometryException();
	}

	public boolean polygonContainsPoint(Polygon polygon, Point point) {
		return containsPoint(point, polygon);
	}

	public boolean polygonContainsBox(Polygon a, BoundingBox b) {
		throw new UnsupportedGeometryException();
	}

	/**
	 * Test whether the circle lies inside the polygon: its centre is inside
	 * and no edge of the polygon comes within its radius.
	 */
	public boolean polygonContainsCircle(Polygon first, Circle second) {
		boolean contains = false;
		// first check that the circle centre is in the polygon
		Holder<Boolean> edgeInside = new Holder<>(false);
		// After the centre test, any edge within the radius, boundary included, makes the result
		// false, so a circle tangent to an edge is not contained.
		if (polygonContainsPoint(first, second.getCenter())) {
			ops.forEachSegment(first.getVertices(),
					new CircleEdgeVisitor(this, edgeInside, second), true);
			if (!edgeInside.get())
				contains = true;
		}
		return contains;
	}

	public boolean polygonContainsPolygonal(Polygon polygon, Polygonal other) {
		throw new UnsupportedGeometryException();
	}

	// ================ hybrid library methods

	/**
	 * Calculate the distance between two geometries.
	 *
	 * @return distance or -1 if arguments are not recognised
	 */
	public double distance(Geometry a, Geometry b) {
		// -1 marks an unrecognised pair, including a null argument, since instanceof is false for
		// null. The tests are separate ifs with no else, so every pair is checked and the last
		// matching branch decides.
		double result = -1;
		if (a instanceof Point && b instanceof Point)
			result = pointDistance((Point) a, (Point) b);
		if (a instanceof Point && b instanceof BoundingBox)
			result = pointToBoxDistance((Point) a, (BoundingBox) b);
		if (a instanceof Point && b instanceof Circle)
			result = pointToCircleDistance((Point) a, (Circle) b);
		if (a instanceof Point && b instanceof Polygonal)
			result = pointToPolygonalDistance((Point) a, (Polygonal) b);

		if (a instanceof BoundingBox && b instanceof Point)
			result = boxToPointDistance((BoundingBox) a, (Point) b);
		if (a instanceof BoundingBox && b instanceof BoundingBox)
			result = boxDistance((BoundingBox) a, (BoundingBox) b);
		if (a instanceof BoundingBox && b instanceof Circle)
			result = boxToCircleDistance((BoundingBox) a, (Circle) b);
		if (a instanceof BoundingBox && b instanceof Polygonal)
			result = boxToPolygonalDistance((BoundingBox) a, (Polygonal) b);

		if (a instanceof Circle && b instanceof Point)
			result = circleToPointDistance((Circle) a, (Point) b);
		if (a instanceof Circle && b instanceof BoundingBox)
			result = circleToBoxDistance((Circle) a, (BoundingBox) b);
		if (a instanceof Circle && b instanceof Circle)
			result = circleDistance((Circle) a, (Circle) b);
		if (a instanceof Circle && b instanceof Polygonal)
			result = circleToPolygonalDistance((Circle) a, (Polygonal) b);

		if (a instanceof Polygonal && b instanceof Point)
			result = polygonalToPointDistance((Polygonal) a, (Point) b);
		if (a instanceof Polygonal && b instanceof BoundingBox)
			result = polygonalToBoxDistance((Polygonal) a, (BoundingBox) b);
		if (a instanceof Polygonal && b instanceof Circle)
			result = polygonalToCircleDistance((Polygonal) a, (Circle) b);
		if (a instanceof Polygonal && b instanceof Polygonal)
			result = polygonalDistance((Polygonal) a, (Polygonal) b);
		return result;
	}

	/**
	 * Test whether two geometries have a point in common.
	 *
	 * @return <code>true</code> if they intersect; <code>false</code> if they
	 *         don't or the arguments are not recognised
	 */
	public boolean intersects(Geometry lhs, Geometry rhs) {
		boolean result = false; // unrecognised means false
		if (lhs instanceof Point && rhs instanceof Point)
			result = samePoint((Point) lhs, (Point) rhs);
		if (lhs instanceof Point && rhs instanceof BoundingBox)
			result = pointWithinBox((Point) lhs, (BoundingBox) rhs);
		if (lhs instanceof Point && rhs instanceof Circle)
			result = pointWithinCircle((Point) lhs, (Circle) rhs);
		// Point and Polygonal pairs rely on the subclass's containsPoint; the planar one returns
		// false for every LineString.
		if (lhs instanceof Point && rhs instanceof Polygonal)
			result = containsPoint((Point) lhs, (Polygonal) rhs);

		if (lhs instanceof BoundingBox && rhs instanceof Point)
			result = boxContainsPoint((BoundingBox) lhs, (Point) rhs);
		if (lhs instanceof BoundingBox && rhs instanceof BoundingBox)
			result = boxesIntersect((BoundingBox) lhs, (BoundingBox) rhs);
		if (lhs instanceof BoundingBox && rhs instanceof Circle)
			result = boxIntersectsCircle((BoundingBox) lhs, (Circle) rhs);
		if (lhs instanceof BoundingBox && rhs instanceof Polygonal)
			result = boxIntersectsPolygonal((BoundingBox) lhs, (Polygonal) rhs);

		if (lhs instanceof Circle && rhs instanceof Point)
			result = circleContainsPoint((Circle) lhs, (Point) rhs);
		if (lhs instanceof Circle && rhs instanceof BoundingBox)
			result = circleIntersectsBox((Circle) lhs, (BoundingBox) rhs);
		if (lhs instanceof Circle && rhs instanceof Circle)
			result = circlesIntersect((Circle) lhs, (Circle) rhs);
		if (lhs instanceof Circle && rhs instanceof Polygonal)
			result = circleIntersectsPolygonal((Circle) lhs, (Polygonal) rhs);

		if (lhs instanceof Polygonal && rhs instanceof Point)
			result = polygonalContainsPoint((Polygonal) lhs, (Point) rhs);
		if (lhs instanceof Polygonal && rhs instanceof BoundingBox)
			result = polygonalIntersectsBox((Polygonal) lhs, (BoundingBox) rhs);
		if (lhs instanceof Polygonal && rhs instanceof Circle)
			result = polygonalIntersectsCircle((Polygonal) lhs, (Circle) rhs);
		if (lhs instanceof Polygonal && rhs instanceof Polygonal)
			result = polygonalsIntersect((Polygonal) lhs, (Polygonal) rhs);

		return result;
	}

	/**
	 * Test whether lhs entirely contains rhs.
	 *
	 * @return <code>true</code> if the lhs 'contains' rhs; <code>false</code>
	 *         otherwise or if the arguments are not recognised
	 */
	public boolean contains(Geometry lhs, Geometry rhs) {
		// Only BoundingBox, Circle and Polygon left-hand sides are handled, so a Point or a
		// non-Polygon Polygonal on the left gives false. Pairs backed by an unsupported method
		// throw UnsupportedGeometryException instead of returning false.
		boolean result = false;
		if (lhs instanceof BoundingBox && rhs instanceof Point)
			result = boxCoversPoint((BoundingBox) lhs, (Point) rhs);
		if (lhs instanceof BoundingBox && rhs instanceof BoundingBox)
			result = boxContainsBox((BoundingBox) lhs, (BoundingBox) rhs);
		if (lhs instanceof BoundingBox && rhs instanceof Circle)
			result = boxContainsCircle((BoundingBox) lhs, (Circle) rhs);
		if (lhs instanceof BoundingBox && rhs instanceof Polygonal)
			result = boxContainsPolygonal((BoundingBox) lhs, (Polygonal) rhs);

		if (lhs instanceof Circle && rhs instanceof Point)
			result = circleCoversPoint((Circle) lhs, (Point) rhs);
		if (lhs instanceof Circle && rhs instanceof BoundingBox)
			result = circleContainsBox((Circle) lhs, (BoundingBox) rhs);
		if (lhs instanceof Circle && rhs instanceof Circle)
			result = circleContainsCircle((Circle) lhs, (Circle) rhs);
		if (lhs instanceof Circle && rhs instanceof Polygonal)
			result = circleContainsPolygonal((Circle) lhs, (Polygonal) rhs);

		if (lhs instanceof Polygon && rhs instanceof Point)
			result = polygonContainsPoint((Polygon) lhs, (Point) rhs);
		if (lhs instanceof Polygon && rhs instanceof BoundingBox)
			result = polygonContainsBox((Polygon) lhs, (BoundingBox) rhs);
		if (lhs instanceof Polygon && rhs instanceof Circle)
			result = polygonContainsCircle((Polygon) lhs, (Circle) rhs);
		if (lhs instanceof Polygon && rhs instanceof Polygonal)
			result = polygonContainsPolygonal((Polygon) lhs, (Polygonal) rhs);

		return result;
	}
}
