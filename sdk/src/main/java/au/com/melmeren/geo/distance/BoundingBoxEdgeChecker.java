/*
 * Tests one fixed segment against each edge it visits, storing the owning search's intersection
 * result and flagging found when one exists.
 */
package au.com.melmeren.geo.distance;

import au.com.melmeren.beans.Holder;
import au.com.melmeren.spatial.EdgeVisitor;
import au.com.melmeren.model.geo.Point;

class BoundingBoxEdgeChecker implements EdgeVisitor {
    
    final Point start;
    final Point end;
    final BoundingBoxSearch owner;

    BoundingBoxEdgeChecker(BoundingBoxSearch owner, Point start, Point end) {
        this.owner = owner;
        this.start = start;
        this.end = end;
    }
        
    @Override
    public void visit(Point start, Point end, Holder<Boolean> found) {
        owner.result.set(owner.owner.ops.intersectSegments(this.start, this.end, start, end));
        found.set(owner.result.get() != null);
    }
    
}
