package au.com.melmeren.spatial;

import au.com.melmeren.model.geo.Point;
import au.com.melmeren.beans.Holder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines methods to calculate attributes and find relations between geometries.  The methods are abstract and NOT tied to any
 * projection or co-ordinate system.
 */
public abstract class GeometryCalculator {

    private static final Map<Class<? extends GeometryCalculator>, GeometryCalculator> instances = new HashMap<Class<? extends GeometryCalculator>, GeometryCalculator>();

    /**
     * In the plane, calculate the distance from point to line segment.
     * @param point the point for which distance to line should be calculated
     * @param lineStart the start of the line
     * @param lineEnd the end of the line
     * @return the distance from point to the segment
     */
    public abstract double distanceToSegment(Point point, Point lineStart, Point lineEnd);

    /**
     * Find the intersection point between two segments.  Returns null if the segments
     * do not intersect.
     * @param segmentAStart the start of the first segment
     * @param segmentAEnd the end of the first segment
     * @param segmentBStart the start of the second segment
     * @param segmentBEnd the end of the second segment
     * @return the point of intersection or null if the segments do not intersect
     */
    public abstract Point intersectSegments(Point segmentAStart, Point segmentAEnd, Point segmentBStart, Point segmentBEnd);

    /**
     * Project the point by supplied distance
     * @param point origin point
     * @param bearing azimuth (radians)
     * @param distance (m)
     * @return destination point
     */
    public abstract Point project(Point point, double bearing, double distance);

    /**
     * Distance between two points, in metres
     * @param pointA the first point
     * @param pointB the second point
     * @return the distance from pointA to pointB, in metres
     */
    public abstract double distance(Point pointA, Point pointB);

    /**
     * Visits consecutive pairs in list order. With attemptClose it also visits the edge from the
     * last point back to the first. Once the visitor sets the holder to true, no further edges are
     * visited, including the closing one.
     */
    public void forEachSegment(List<Point> pointList, EdgeVisitor edgeVisitor, boolean attemptClose) {

        Point previous = null;
        Point first = null;
        Holder<Boolean> stop = new Holder<Boolean>(false);
        for (Point next : pointList) {
            if (first == null) {
                first = next;
            } else {
                edgeVisitor.visit(previous, next, stop);
            }
            previous = next;

            // This is checked after previous is updated, so after a break previous is the end
            // point of the last edge visited.
            if (stop.get()) {
                break;
            }
        }

        // An empty list visits nothing. A single point gets one closing visit from that point to
        // itself, because first and previous are the same point.
        if (attemptClose && first != null && previous != null && !stop.get()) {
            edgeVisitor.visit(previous, first, stop);
        }
    }
}
