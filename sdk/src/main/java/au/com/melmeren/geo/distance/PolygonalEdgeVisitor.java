/*
 * Takes each box edge handed over by boxToPolygonalDistance and runs a SegmentDistanceHandler over
 * every polygonal vertex for it.
 */
package au.com.melmeren.geo.distance;

import au.com.melmeren.beans.Holder;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygonal;
import au.com.melmeren.spatial.EdgeVisitor;

// for each edge of the box, measure the distance to every vertex of the polygonal
class PolygonalEdgeVisitor implements EdgeVisitor {

    final Polygonal polygonal;
    final Holder<Double> minimum;
    final GeometryCalculator owner;

    PolygonalEdgeVisitor(final GeometryCalculator owner, final Polygonal polygonal, Holder<Double> minimum) {
        this.owner = owner;
        this.polygonal = polygonal;
        this.minimum = minimum;
    }

    @Override
    public void visit(Point startPoint, Point endPoint, Holder<Boolean> done) {
        polygonal.enumerateVertices(new SegmentDistanceHandler(this, startPoint, endPoint));
        // Reads the minimum after this edge's vertices, with the same 1e-13 stop threshold as the
        // other distance visitors.
        done.set(minimum.get() <= 1e-13);
    }
}
