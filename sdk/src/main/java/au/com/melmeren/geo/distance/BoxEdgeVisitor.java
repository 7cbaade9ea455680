/*
 * Visits one polygonal edge at a time and measures it against each box vertex through
 * BoxVertexVisitor, which lowers the shared minimum from its NaN start. The walk is asked to stop
 * once that minimum is 1e-13 or less.
 */
package au.com.melmeren.geo.distance;

import au.com.melmeren.beans.Holder;
import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.spatial.EdgeVisitor;

// for each edge of the polygonal, measure the distance to every vertex of the box
class BoxEdgeVisitor implements EdgeVisitor {

    final GeometryCalculator owner;
    final BoundingBox box;
    final Holder<Double> minimum;

    BoxEdgeVisitor(final GeometryCalculator owner, final BoundingBox box, Holder<Double> minimum) {
        this.owner = owner;
        this.box = box;
        this.minimum = minimum;
    }

    @Override
    public void visit(Point startPoint, Point endPoint, Holder<Boolean> done) {
        box.enumerateVertices(new BoxVertexVisitor(this, startPoint, endPoint));
        done.set(minimum.get() <= 1e-13);
    }
}
