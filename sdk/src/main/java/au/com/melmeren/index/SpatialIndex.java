package au.com.melmeren.index;

import au.com.melmeren.model.geo.Geometry;

import java.util.Collection;

/**
 * A mechanism for indexing Geometry objects with the aim of providing faster geometry-relation queries,
 * for example to find what items are contained by or intersect with a polygon.
 * @param <TG> the geometry type being indexed, for example Polygon
 */
@SuppressWarnings("unused")
public interface SpatialIndex<TG extends Geometry> extends Iterable<TG> {

    /**
     * @return the number of items indexed
     */
    int size();

    /**
     * Add a Geometry to the index
     * @param geometry the geometry to add
     */
    void add(TG geometry);

    /**
     * Get the geometries intersecting with the query geometry
     * @param geometry the geometry to use for the intersection query
     * @return the collection of geometries intersecting with the query geometry
     */
    Collection<TG> findIntersecting(Geometry geometry);

    /**
     * Get the geometries contained within the query geometry
     * @param geometry the geometry to use for the within query
     * @return the collection of geometries within geometry geometry
     */
    Collection<TG> findWithin(Geometry geometry);

    /**
     * Find the nearest geometry relative to geometry geometry.
     * @param geometry the geometry to use to find a nearest geometry
     * @return a reference to the nearest indexed geometry
     */
    TG findNearest(Geometry geometry);

    /**
     * Clear all indexed geometries.
     */
    void clear();

    /**
     * Set a filter to reduce the items returned in
     * subsequent queries
     * @param filter the filter to set on the spatial index
     */
    void setFilter(SpatialFilter filter);

}
