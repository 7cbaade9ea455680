/*
 * Callback given each edge as its start and end points, plus a shared stop holder.
 */
package au.com.melmeren.spatial;

import au.com.melmeren.beans.Holder;
import au.com.melmeren.model.geo.Point;

public interface EdgeVisitor {

    void visit(Point start, Point end, Holder<Boolean> stop);
}
