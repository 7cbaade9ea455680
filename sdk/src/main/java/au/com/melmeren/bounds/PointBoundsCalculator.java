/*
 * Gives a point the zero-size bounding box whose four edges all lie on the point.
 */
package au.com.melmeren.bounds;

import au.com.melmeren.spatial.GeometryCalculator;
import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Point;

/**
 *  Calculates point bounds: the degenerate box on the point
 */
public final class PointBoundsCalculator extends AbstractBoundsCalculator<Point> {

    protected PointBoundsCalculator(GeometryCalculator calculator) {
        super(calculator);
    }

    public BoundingBox calculate(Point point) {
        // Latitude fills both the north and south slots and longitude both east and west, in the
        // order CircleBoundsCalculator uses.
        return new BoundingBox(point.getLatitude(), point.getLongitude(), point.getLatitude(), point.getLongitude());
    }
}
