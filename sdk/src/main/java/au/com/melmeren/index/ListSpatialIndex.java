/*
 * Keeps indexed geometries in a list in insertion order and answers each query with a linear scan.
 * Each scan skips any geometry the current filter rejects and asks the GeometryCalculator for the
 * relation or the distance. The filter stays in place for all later queries until it is replaced,
 * and null accepts everything. size and iterator ignore the filter.
 */
package au.com.melmeren.index;

import au.com.melmeren.geo.distance.GeometryCalculator;
import au.com.melmeren.model.geo.Geometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Stores geometries in an ArrayList.  This spatial index performs poorly as it has
 * to test every geometry to answer queries.
 * @param <TG> the geometry type being indexed, for example Polygon
 */
@SuppressWarnings("unused")
public class ListSpatialIndex<TG extends Geometry> implements SpatialIndex<TG> {

    private final GeometryCalculator<?> relation;
    private List<TG> geometries = new ArrayList<TG>();
    private SpatialFilter filter;

    public ListSpatialIndex(GeometryCalculator<?> relation) {
        this.relation = relation;
    }

    @Override
    public int size() {
        return geometries.size();
    }

    @Override
    public void add(TG geometry) {
        geometries.add(geometry);
    }

    @Override
    public Collection<TG> findIntersecting(Geometry geometry) {
        // Empty when nothing matches.
        Collection<TG> result = new ArrayList<TG>();

        for (TG g : geometries) {
            // The indexed geometry is passed first and the query geometry second.
            if ((filter == null || filter.accepts(g))) {
                if (relation.intersects(g, geometry)) {
                    result.add(g);
                }
            }
        }

        return result;
    }

    @Override
    public TG findNearest(Geometry geometry) {

        TG result = null;
        // This value matters only once first has been cleared. An empty index, or a filter that
        // rejects every geometry, returns null.
        double distance = -1;
        boolean first = true;
        for (TG g : geometries) {

            if (filter == null || filter.accepts(g)) {

                double dist = Math.abs(relation.distance(g, geometry));
                if (first) {
                    first = false;
                    result = g;
                    distance = dist;
                } else {
                    // Strict less-than keeps the earliest of several equally distant geometries.
                    // Distances are compared as absolute values, so -3 counts as 3.
                    if (dist < distance) {
                        distance = dist;
                        result = g;
                    }
                }
            }
        }

        return result;
    }


    @Override
    public void clear() {
        this.geometries.clear();
    }

    @Override
    public void setFilter(SpatialFilter filter) {
        this.filter = filter;
    }

    @Override
    public Iterator<TG> iterator() {
        // The iterator runs over the backing list itself, so calling its remove takes the geometry
        // out of the index.
        return geometries.iterator();
    }

    @Override
    public Collection<TG> findWithin(Geometry geometry) {

        // Unlike the list in findIntersecting, this HashSet drops entries that are equal by equals
        // and hashCode and does not keep insertion order.
        Collection<TG> results = new HashSet<TG>();

        for (TG g : geometries) {
            if ((filter == null || filter.accepts(g))) {
                if (relation.contains(g, geometry)) {
                    results.add(g);
                }
            }
        }

        return results;
    }
}
