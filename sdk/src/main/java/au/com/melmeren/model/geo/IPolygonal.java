/*
 * Vertex access for polygon-like shapes; a walk passes each vertex to an IVertexHandler along with
 * a shared Boolean stop holder.
 */
package au.com.melmeren.model.geo;

import au.com.melmeren.beans.Holder;

import java.util.List;

public interface IPolygonal {

    List<Point> getVertices();

    int getVerticesSize();

    void enumerateVertices(IVertexHandler vertexHandler);

    IPolygonal deepClone();

    interface IVertexHandler {
        void handleVertex(Point vertex, Holder<Boolean> stop);
    }
}
