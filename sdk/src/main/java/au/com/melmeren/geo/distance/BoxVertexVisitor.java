package au.com.melmeren.geo.distance;

import au.com.melmeren.beans.Holder;
import au.com.melmeren.model.geo.IPolygonal;
import au.com.melmeren.model.geo.Point;

// visit every vertex of the box, so we can calculate the distance from it to the current segment
class BoxVertexVisitor implements IPolygonal.IVertexHandler {

    final BoxEdgeVisitor parent;
    final Point startPoint;
    final Point endPoint;

    BoxVertexVisitor(final BoxEdgeVisitor parent, Point startPoint, Point endPoint) {
        this.parent = parent;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    @Override
    public void handleVertex(Point p, Holder<Boolean> done) {
        double distance = parent.owner.ops.distanceToSegment(p, startPoint, endPoint);
        // A NaN minimum means nothing has been measured yet, so the first distance always seeds
        // it.
        if (Double.isNaN(parent.minimum.get()) || distance < parent.minimum.get()) {
            parent.minimum.set(distance);
        }
        // Stops only the vertex enumeration; the parent edge visitor applies the same 1e-13
        // threshold to the edge walk.
        done.set(parent.minimum.get() <= 1e-13);
    }
}
