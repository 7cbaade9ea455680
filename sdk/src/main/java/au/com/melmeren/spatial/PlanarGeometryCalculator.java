package au.com.melmeren.spatial;

import au.com.melmeren.model.geo.Point;

/**
 * Plane geometry calculator.
 * This implementation is NOT projection safe.  The plane model breaks down beyond small areas and may NOT
 * give accurate results if not used with a projection transform, such as UTM.
 */
public class PlanarGeometryCalculator extends GeometryCalculator {

    /**
     * Returns its argument unchanged. Every method passes its points through here before
     * computing.
     */
    public static Point asPlanar(Point metreVertex) {
        return metreVertex;
    }

    /**
     * Uses 40,075,000 m per 360 degrees. For example, 1000 m gives about 0.00898 degrees.
     */
    public static double metersToDegrees(double meters) {
        double long_circumference = 360d;
        double earthPerimeter = 40075000;
        return meters*long_circumference/earthPerimeter;
    }

    /**
     * Compares along longitude, or along latitude when both ends share a longitude. The candidate
     * is taken to lie on the line. Both ends count as inside, and a point outside is labelled by
     * the nearer end.
     */
    private SegmentPosition locateProjection(Point point1, Point point2, Point candidate) {

        SegmentPosition result;

        double p1;
        double candidateProjection;
        double p2;
        if (point1.getLongitude() != point2.getLongitude()) {
            p1 = point1.getLongitude();
            p2 = point2.getLongitude();
            candidateProjection = candidate.getLongitude();

        } else {
            p1 = point1.getLatitude();
            p2 = point2.getLatitude();
            candidateProjection = candidate.getLatitude();
        }

        if ((p1 <= candidateProjection && candidateProjection <= p2) ||
                (p2 <= candidateProjection && candidateProjection <= p1)) {
            // candidate is 'between' the segment points
            result = SegmentPosition.Perpendicular;
        } else if (Math.abs(p1 - candidateProjection) < Math.abs(p2 - candidateProjection)) {
            // When the candidate is equally far from both ends, AfterSegment is chosen.
            result = SegmentPosition.BeforeSegment;
        } else {
            result = SegmentPosition.AfterSegment;
        }

        return result;
    }

    /**
     * Projects the point onto the infinite line through the segment. If the foot lies outside the
     * segment, the distance to the nearer end is used instead.
     */
    @Override
    @SuppressWarnings("unchecked")
    public double distanceToSegment(Point metric_point, Point metric_line_point_1, Point metric_line_point_2) {

        Point point = asPlanar(metric_point);
        Point point1 = asPlanar(metric_line_point_1);
        Point point2 = asPlanar(metric_line_point_2);

        double result = 0;

        LineEquation line = new LineEquation(point1, point2);

        // create a new perpendicular line at 90D to the point and origin,
        // with the origin point defined as latitude and longitude.
        LineEquation perpendicular = new LineEquation(new Point(0,0), new Point(line.coefficientB, line.coefficientA));
        // now calculate the constant (Z) value for this reversed line.
        perpendicular.constantC = -(point.getLongitude() * perpendicular.coefficientA) - (point.getLatitude() * perpendicular.coefficientB);

        // now find the intersection
        Point projection = intersectLines(line, perpendicular);

        // check to see if projection is within the segment bounds
        SegmentPosition position = locateProjection(point1, point2, projection);

        switch (position) {
            case BeforeSegment:
                result = distance(point1, point);
                break;
            case Perpendicular:
                result = distance(projection, point);
                break;
            case AfterSegment:
                result = distance(point2, point);
                break;
            default:
                // Reached only if SegmentPosition gains another value.
                throw new RuntimeException();
        }

        return result;
    }

    @Override
    public Point intersectSegments(Point point1, Point point2, Point point3, Point point4) {
        Point result = null;

        Point p1 = asPlanar(point1);
        Point p2 = asPlanar(point2);
        Point p3 = asPlanar(point3);
        Point p4 = asPlanar(point4);

        LineEquation line1 = new LineEquation(p1, p2);
        LineEquation line2 = new LineEquation(p3, p4);

        Point iPoint = intersectLines(line1, line2);

        // Null means the lines are parallel, so the segments cannot meet. A crossing counts only
        // if it lies within the bounds of both segments, ends included.
        if (iPoint != null) {
            SegmentPosition positionInSegment1 = locateProjection(p1, p2, iPoint);
            SegmentPosition positionInSegment2 = locateProjection(p3, p4, iPoint);

            // only return result if the iPoint is on both segments
            if (positionInSegment1 == SegmentPosition.Perpendicular && positionInSegment2 == SegmentPosition.Perpendicular) {
                result = iPoint;
            }
        }

        return result;
    }

    @Override
    public Point project(Point point, double bearing, double distance) {

        // The offset is applied in degrees on both axes, so east-west moves are not scaled by
        // latitude. A bearing of 0 moves north (cos) and pi/2 moves east (sin).
        double distanceDegrees = metersToDegrees(distance);

        Point metricPoint = asPlanar(point);

        double x = metricPoint.getLongitude();
        double y = metricPoint.getLatitude();
        double xx = x + distanceDegrees*Math.sin(bearing);
        double yy = y + distanceDegrees*Math.cos(bearing);

        // Point takes latitude first.
        return new Point(yy, xx);
    }

    /**
     * Returns null for parallel lines, and also when both coefficientA values are zero.
     */
    public Point intersectLines(LineEquation line1, LineEquation line2) {
        Point p = null;

        double x = Double.NaN;
        double y = Double.NaN;

        // Intersection of linear equations:
        // {[(a1b2)-(b1a2)]x=(c2a1)-(c1a2)}/{(a2b1)-(b2a1)}
        double denominator = (line2.coefficientA * line1.coefficientB) - (line1.coefficientA * line2.coefficientB);

        // A zero denominator means the lines are parallel or identical.
        if (denominator != 0) {

            x = ((line2.constantC * line1.coefficientA) - (line1.constantC * line2.coefficientA))/
                    denominator;

            // note: there's 2 ways to calculate y depending which coefficients are 0....
            boolean line1HasYCoefficient = line1.coefficientA != 0;
            boolean line2HasYCoefficient = line2.coefficientA != 0;
            if (line1HasYCoefficient) {
                y = -((line1.coefficientB *x)+(line1.constantC)) /
                        line1.coefficientA;
                p = new Point(x, y);
            } else if (line2HasYCoefficient){
                y = -((line2.coefficientB* x)+(line2.constantC)) /
                        line2.coefficientA;
                p = new Point(x, y);
            }
        }

        return p;
    }

    // The polar equirectangular distance approximation degrades in areas distant from the equator.
    @Override
    public double distance(Point metric_point1, Point metric_point2) {

        Point point1 = asPlanar(metric_point1);
        Point point2 = asPlanar(metric_point2);

        // Treats each degree as 40,075,000 / 360, about 111,319 m, on both axes. For example, a
        // one-degree latitude step gives about 111 km.
        return 40075000*Math.sqrt((point2.getLongitude()-point1.getLongitude())* (point2.getLongitude()-point1.getLongitude())+
                (point2.getLatitude()-point1.getLatitude())*(point2.getLatitude()-point1.getLatitude()))/360;
    }
}
