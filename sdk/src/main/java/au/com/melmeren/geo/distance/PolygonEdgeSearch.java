/*
 * Finds polygon vertices lying on visited edges: PolygonEdgeVertexHandler keeps the smallest
 * vertex-to-edge distance as a Double in result.
 */
package au.com.melmeren.geo.distance;

import au.com.melmeren.beans.Holder;
import au.com.melmeren.spatial.EdgeVisitor;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygonal;

class PolygonEdgeSearch implements EdgeVisitor {
    
    final Polygonal polygon;
    final Holder result;
    final GeometryCalculator owner;

    PolygonEdgeSearch(GeometryCalculator owner, Polygonal polygon, Holder result) {
        this.owner = owner;
        this.polygon = polygon;
        this.result = result;
    }
        
    @Override
    public void visit(Point start, Point end, Holder<Boolean> found) {
        polygon.enumerateVertices(new PolygonEdgeVertexHandler(this, start, end));
        // result must already hold a Double; if it stays NaN, as with no vertices, the comparison
        // is false.
        found.set(((Double)result.get()) <= 1.0E-13);
    }
    
}
