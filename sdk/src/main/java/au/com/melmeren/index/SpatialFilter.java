/*
 * Predicate over geometries: accepts returns true to keep one in the results.
 */
package au.com.melmeren.index;

import au.com.melmeren.model.geo.Geometry;

/**
 * Decides which indexed geometries a query may return.
 */
public interface SpatialFilter {

    boolean accepts(Geometry geometry);
}
