/*
 * Decides whether visited edges come within a circle: each visit measures the centre's distance to
 * the edge and stores the Boolean outcome in result, which also sets found.
 */
package au.com.melmeren.geo.distance;

import au.com.melmeren.beans.Holder;
import au.com.melmeren.spatial.EdgeVisitor;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Point;

class CircleSearch implements EdgeVisitor {
    
    final Circle circle;
    final Holder result;
    final GeometryCalculator owner;

    CircleSearch(GeometryCalculator owner, Circle circle, Holder result) {
        this.owner = owner;
        this.circle = circle;
        this.result = result;
    }
        
    @Override
    public void visit(Point start, Point end, Holder<Boolean> found) {
        double distance = owner.ops.distanceToSegment(circle.getCenter(), start, end);
        // Touching counts: radius 5 and distance 5 give true.
        result.set(distance <= circle.getRadius());
        found.set((Boolean)result.get());
    }
    
}
