/*
 * Computes deep hash codes that match a value-wise comparison, recursing through sets, maps, other
 * collections and numbers. Each call hands the per-value rule to a CycleSafeHashCode subclass and
 * returns its computeHash result, and null hashes to 0.
 */
package au.com.melmeren.util;

import au.com.melmeren.beans.CycleSafeHashCode;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Deep, cycle-safe hash codes that agree with DeepEquals.valuesEqual.
 */
public final class Hashing {

    private Hashing() {
    }

    public static int hash(Object value) {
        if (value == null) {
            return 0;
        }
        return new CycleSafeHashCode(value) {
            @Override
            protected int hashValue(Object value) {
                int result = 0;
                // Sets are tested before the general Collection case, since a Set is also a
                // Collection and would otherwise hash by iteration order.
                if (value instanceof Set) {
                    // Order-free, as sets compare
                    for (Object o : (Set<?>) value) {
                        result += hash(o);
                    }
                } else if (value instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                        // Each entry adds the key hash XOR the value hash, so entry order never
                        // changes the sum.
                        result += hash(e.getKey()) ^ hash(e.getValue());
                    }
                } else if (value instanceof Collection) {
                    for (Object o : (Collection<?>) value) {
                        // Ordered combination: [1, 2] and [2, 1] give different results.
                        result = 31 * result + hash(o);
                    }
                } else if (value instanceof Number) {
                    // Numbers compare by double value
                    result = Double.valueOf(((Number) value).doubleValue()).hashCode();
                } else {
                    result = value.hashCode();
                }
                return result;
            }
        }.computeHash();
    }
}
