/*
 * Builds line coefficients from two points, with longitude as x and latitude as y.
 */
package au.com.melmeren.spatial;

import au.com.melmeren.model.geo.Point;

/**
 * The line B·lat + A·lon + C = 0 through two points.
 */
public class LineEquation {

    public double coefficientA;
    public double coefficientB;
    public double constantC;

    public LineEquation(Point p1, Point p2) {
        coefficientA = p2.getLatitude() - p1.getLatitude();
        coefficientB = p1.getLongitude() - p2.getLongitude();
        // For example, points (lat 0, lon 0) and (lat 1, lon 1) give A 1, B -1, C 0; two equal
        // points give all zeros, which every point satisfies.
        constantC = -(coefficientA * p1.getLongitude() + coefficientB * p1.getLatitude());
    }
}
