/*
 * Picks a bounds helper by the runtime type of a geometry and returns that geometry's bounding
 * box. The GeometryCalculator given at construction is passed to each helper, and a new helper is
 * built on every call.
 */
package au.com.melmeren.bounds;

import au.com.melmeren.spatial.GeometryCalculator;
import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygonal;

public final class BoundingBoxResolver {

    private GeometryCalculator calculator = null;

    /**
     *
     * @param calculator    the geometry calculator used for operations during calculation
     */
    public BoundingBoxResolver(GeometryCalculator calculator) {
        this.calculator = calculator;
    }

    public static BoundingBoxResolver create(GeometryCalculator calculator) {
        return new BoundingBoxResolver(calculator);
    }

    public BoundingBox resolve(Geometry geometry) {
        BoundingBox result = null;

        // The type checks are separate ifs, not else-ifs, so when a geometry matches more than one
        // type the last matching check wins. A geometry that is itself a BoundingBox is returned
        // as it is. Null, or any type that matches no check, leaves the result null.
        if (geometry instanceof Point) {
            result = new PointBoundsCalculator(calculator).calculate((Point)geometry);
        }

        if (geometry instanceof Circle) {
            result = new CircleBoundsCalculator(calculator).calculate((Circle)geometry);
        }

        if (geometry instanceof Polygonal) {
            result = new PolygonBoundsCalculator(calculator).calculate((Polygonal) geometry);
        }

        // if it's already a bounding box then just return it directly
        if (geometry instanceof BoundingBox) {
            result = (BoundingBox)geometry;
        }

        return result;
    }
}
