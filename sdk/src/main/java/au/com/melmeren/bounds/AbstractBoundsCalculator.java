package au.com.melmeren.bounds;

import au.com.melmeren.spatial.GeometryCalculator;
import au.com.melmeren.model.geo.Geometry;

/**
 * Base class for bounding box calculation helpers
 * @param <TG>  the Geometry type which is resolved.
 */
@SuppressWarnings("unused")
public abstract class AbstractBoundsCalculator<TG extends Geometry> {

    /**
     * Stored as given, with no null check; subclasses reach the geometry calculator through this
     * field.
     */
    protected final GeometryCalculator calculator;

    /**
     *
     * @param calculator    the geometry calculator used for operations during calculation
     */
    protected AbstractBoundsCalculator(GeometryCalculator calculator) {
        this.calculator = calculator;
    }
}
