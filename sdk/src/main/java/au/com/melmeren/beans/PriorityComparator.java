/*
 * Sorts properties by an integer priority looked up for each property in a shared map.
 */
package au.com.melmeren.beans;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders properties ascending by their priority in the map.
 */
final class PriorityComparator implements Comparator<PropertyInfo> {

    private final Map<?, Integer> priorities;

    PriorityComparator(Map<?, Integer> priorities) {
        this.priorities = priorities;
    }

    @Override
    public int compare(PropertyInfo a, PropertyInfo b) {
        // Lower numbers sort first: with a→1 and b→2 this returns a negative value; a property
        // absent from the map unboxes null and throws NullPointerException.
        return Integer.compare(priorities.get(a), priorities.get(b));
    }
}
