/*
 * Tests visited edges against a bounding box's sides: each visit runs a BoundingBoxEdgeChecker
 * over the box vertices, which writes segment intersections into the shared result holder.
 */
package au.com.melmeren.geo.distance;

import au.com.melmeren.beans.Holder;
import au.com.melmeren.spatial.EdgeVisitor;
import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Point;

class BoundingBoxSearch implements EdgeVisitor {
    
    final BoundingBox box;
    final Holder result;
    final GeometryCalculator owner;

    BoundingBoxSearch(GeometryCalculator owner, BoundingBox box, Holder result) {
        this.owner = owner;
        this.box = box;
        this.result = result;
    }
        
    @Override
    public void visit(Point start, Point end, Holder<Boolean> found) {
        owner.ops.forEachSegment(box.getVertices(), new BoundingBoxEdgeChecker(this, start, end), true);
        // found follows whatever intersection, or null, the last checked side left in result.
        found.set(result.get() != null);
    }
    
}
