package au.com.melmeren.beans;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cycle-safe deep equality helpers for sets, lists, maps and other values.
 *
 */
public final class DeepEquals {

    @SuppressWarnings("unchecked")
	public  static <T> boolean deepEquals(T first, T second) {
    	return new ObjectEquality(first, second).compare();
    }

    public static <T> boolean setsEqual(Set<T> first, Set<T> second) {
        // Null cases first
        if ((first == null) && (second == null)) {
            return true;
        }

        if ((first == null) != (second == null)) {
            return false;
        }

        if (first.size() != second.size()) {
            return false;
        }

        return new SetEquality(first, second).compare();
    }


    /**
     * compare() handles null arguments: two nulls are equal, one null is not.
     */
    public static <T> boolean listsEqual(List<T> first, List<T> second) {
        return new ListEquality(first, second).compare();
    }

    public static <TK, TV> boolean mapsEqual(Map<TK, TV> first, Map<TK, TV> second) {
    	return new MapEquality(first, second).compare();
    }

    public static boolean valuesEqual(Object first, Object second) {
        // Collections are checked before Number and equals. Mixed kinds such as a Set and a List
        // fall through to first.equals(second).
        if ((first instanceof Set) && (second instanceof Set)) {
            return setsEqual((Set) first, (Set) second);
        }

        if ((first instanceof List) && (second instanceof List)) {
            return listsEqual((List) first, (List) second);
        }

        if ((first instanceof Map) && (second instanceof Map)) {
            return mapsEqual((Map) first, (Map) second);
        }

        if ((first instanceof Number) && (second instanceof Number)) {
            // Numbers compare by double value across types, so Integer 1 and Double 1.0 are equal.
            return ((Number) first).doubleValue() == ((Number) second).doubleValue();
        }

        return ((first == null) && (second == null)) ||
            ((first != null) && first.equals(second));
    }

    /**
     * Both arguments must be non-null. Elements are compared pairwise in iteration order with
     * plain equals, not deeply.
     */
    public static boolean collectionsEqual(Collection<?> first, Collection<?> second) {
        Object[] fa = first.toArray();
        Object[] sa = second.toArray();

        if (fa.length != sa.length) {
            return false;
        }

        for (int i = 0; i < fa.length; ++i) {
            if (!nullSafeEquals(fa[i], sa[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares two objects and returns true if they are equal.
     * The objects can be null, or one object can be null and the
     * other not.
     *
     * @param first the first object to compare.
     * @param second the second object to compare.
     * @return true if the objects are equal, false otherwise.
     */
    public static boolean nullSafeEquals(Object first, Object second) {
        return (first == second) ||
            ((first != null) && (second != null) && first.equals(second));
    }

}
