/*
 * Serves polygonContainsCircle, which passes in a false holder and reads it after walking every
 * polygon edge. A distance exactly equal to the radius counts as inside.
 */
package au.com.melmeren.geo.distance;

import au.com.melmeren.beans.Holder;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.spatial.EdgeVisitor;

/**
 * Flags an edge that lies within the circle's radius of its centre.
 */
class CircleEdgeVisitor implements EdgeVisitor {

    final GeometryCalculator owner;
    final Holder<Boolean> inside;
    final Circle circle;

    CircleEdgeVisitor(final GeometryCalculator owner, Holder<Boolean> inside, Circle circle) {
        this.owner = owner;
        this.inside = inside;
        this.circle = circle;
    }

    @Override
    public void visit(Point p1, Point p2, Holder<Boolean> done) {
        // Each edge overwrites inside, and done copies it, so the walk is asked to stop at the
        // first edge that qualifies.
        inside.set(owner.ops.distanceToSegment(circle.getCenter(), p1, p2) <= circle.getRadius());
        done.set(inside.get());
    }
}
