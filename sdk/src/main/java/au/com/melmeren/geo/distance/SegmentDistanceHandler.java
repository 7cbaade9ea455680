/*
 * Tracks the smallest distance from each handled vertex to a fixed segment in the owner's minimum
 * holder, and asks enumeration to stop once it is near zero.
 */
package au.com.melmeren.geo.distance;

import au.com.melmeren.beans.Holder;
import au.com.melmeren.model.geo.IPolygonal;
import au.com.melmeren.model.geo.Point;

class SegmentDistanceHandler implements IPolygonal.IVertexHandler {

    final Point start;
    final Point end;
    final PolygonalEdgeVisitor owner;

    SegmentDistanceHandler(PolygonalEdgeVisitor owner, Point start, Point end) {
        this.owner = owner;
        this.start = start;
        this.end = end;
    }
    
    @Override
    public void handleVertex(Point v, Holder<Boolean> halt) {
        double distance = owner.owner.ops.distanceToSegment(v, start, end);
        if (Double.isNaN(owner.minimum.get()) || distance < owner.minimum.get()) {
            owner.minimum.set(distance);
        }
        // a distance this close to zero counts as touching, so enumeration can stop
        halt.set(owner.minimum.get() <= 1.0E-13);
    }
    
}
