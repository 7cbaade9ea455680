package au.com.melmeren.geo.distance;

import au.com.melmeren.beans.Holder;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.spatial.EdgeVisitor;

/**
 * Keeps the smallest point-to-edge distance in minimum and stops the edge walk once that distance
 * is effectively zero.
 */
class PointEdgeDistanceVisitor implements EdgeVisitor {

	final GeometryCalculator owner;
	final Holder<Double> distance;
	final Point point;
	final Holder<Double> minimum;

    PointEdgeDistanceVisitor(final GeometryCalculator owner, Holder<Double> distance, Point point, Holder<Double> minimum) {
        this.owner = owner;
        this.distance = distance;
        this.point = point;
        this.minimum = minimum;
    }

    @Override
	public void visit(Point startPoint, Point endPoint, Holder<Boolean> done) {
		distance.set(owner.ops.distanceToSegment(point, startPoint, endPoint));
		Double distanceValue = distance.get();
		Double minimumValue = minimum.get();
		if (Double.isNaN(minimumValue) || distanceValue < minimumValue) {
			minimum.set(distanceValue);
		}
		// At most 1e-13 counts as touching and snaps minimum to exactly 0. The test uses the value
		// after this edge's update, so any edge, the last one too, can stop the walk.
		if (minimum.get() <= 1e-13) {
			minimum.set(0.0);
			done.set(true);
		}
	}
}
