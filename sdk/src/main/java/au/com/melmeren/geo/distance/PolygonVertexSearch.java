/*
 * Tests visited edges against the polygon's own segments: PolygonVertexChecker writes each segment
 * intersection, or null, into the shared result, and found reports whether one remained.
 */
package au.com.melmeren.geo.distance;

import au.com.melmeren.beans.Holder;
import au.com.melmeren.spatial.EdgeVisitor;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;
import au.com.melmeren.model.geo.Polygonal;

class PolygonVertexSearch implements EdgeVisitor {
    
    final Polygonal polygon;
    final Holder result;
    final GeometryCalculator owner;

    PolygonVertexSearch(GeometryCalculator owner, Polygonal polygon, Holder result) {
        this.owner = owner;
        this.polygon = polygon;
        this.result = result;
    }
        
    @Override
    public void visit(Point start, Point end, Holder<Boolean> found) {
        // The last argument is true only when the polygon is a Polygon instance.
        owner.ops.forEachSegment(polygon.getVertices(), new PolygonVertexChecker(this, start, end), polygon instanceof Polygon);
        found.set(result.get() != null);
    }
    
}
