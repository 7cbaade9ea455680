/*
 * Derives a circle's bounding box by projecting its center out by the radius in four directions
 * and keeping only the coordinate each direction limits.
 */
package au.com.melmeren.bounds;

import au.com.melmeren.spatial.GeometryCalculator;
import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Point;

/**
 *  Calculates circle bounds from the points the radius away to the north, east, south and west
 */
public final class CircleBoundsCalculator extends AbstractBoundsCalculator<Circle> {

    protected CircleBoundsCalculator(GeometryCalculator calculator) {
        super(calculator);
    }

    public BoundingBox calculate(Circle circle) {
        // Angles are in radians: 0, π/2, π and 3π/2 for north, east, south and west.
        Point north = calculator.project(circle.getCenter(), 0, circle.getRadius());
        Point east = calculator.project(circle.getCenter(), Math.PI / 2, circle.getRadius());
        Point south = calculator.project(circle.getCenter(), Math.PI, circle.getRadius());
        Point west = calculator.project(circle.getCenter(), 3 * Math.PI / 2, circle.getRadius());
        // Only the north and south latitudes and the east and west longitudes are used, passed in
        // north, east, south, west order.
        return new BoundingBox(north.getLatitude(), east.getLongitude(), south.getLatitude(), west.getLongitude());
    }
}
