/*
 * Records, in the owning search's result, the least distance from the handled vertices to a fixed
 * segment, and stops the vertex walk once that distance is near zero.
 */
package au.com.melmeren.geo.distance;

import au.com.melmeren.beans.Holder;
import au.com.melmeren.model.geo.IPolygonal;
import au.com.melmeren.model.geo.Point;

class PolygonSideVertexHandler implements IPolygonal.IVertexHandler {

    final Point start;
    final Point end;
    final PolygonSideSearch owner;

    PolygonSideVertexHandler(PolygonSideSearch owner, Point start, Point end) {
        this.owner = owner;
        this.start = start;
        this.end = end;
    }
    
    @Override
    public void handleVertex(Point v, Holder<Boolean> halt) {
        double distance = owner.owner.ops.distanceToSegment(v, start, end);
        if (Double.isNaN((Double) owner.result.get()) || distance < (Double) owner.result.get()) {
            owner.result.set(distance);
        }
        // a distance this close to zero counts as touching, so enumeration can stop
        halt.set((Double) owner.result.get() <= 1.0E-13);
    }
    
}
