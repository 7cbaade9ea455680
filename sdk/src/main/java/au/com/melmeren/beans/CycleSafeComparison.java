/*
 * Compares two values so that recursive comparisons through cyclic object graphs end: each thread
 * keeps a set of pairs currently being compared, and compare() treats a pair already in that set
 * as equal instead of recursing again. Subclasses supply compareValues, which may create and
 * compare nested instances; two instances match when they hold the same two references in either
 * order, so (a, b) matches (b, a).
 */
package au.com.melmeren.beans;

import java.util.HashSet;
import java.util.Set;

public abstract class CycleSafeComparison<T> {
    private static ThreadLocal<Set<CycleSafeComparison<?>>> inProgress = new ThreadLocal<Set<CycleSafeComparison<?>>>();
    public final T first, second;

    private static Set<CycleSafeComparison<?>> getInProgress() {
        Set<CycleSafeComparison<?>> result = inProgress.get();
        if (result == null) {
            result = new HashSet<CycleSafeComparison<?>>();
            inProgress.set(result);
        }
        return result;
    }
    /**
     * CycleSafeComparison is a cycle-safe object comparison context.
     * 
     * This object represents the comparison of the fields of two objects
     * that are to be compared in a cycle safe manner.
     */
    public CycleSafeComparison(T _first, T _second) {
        first = _first;
        second = _second;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (other == null) {
            return false;
        }

        if (!other.getClass().equals(getClass())) {
            return false;
        }

        CycleSafeComparison<?> comp = (CycleSafeComparison<?>) other;
        return matchesPair(comp);
    }

    private boolean matchesPair(CycleSafeComparison<?> other) {
    	return (first == other.first && second == other.second) ||
                (second == other.first && first == other.second);
	}

	public boolean compare() {
		if (first == second) {
			return true;
		}
		
		if ((first == null)!=(second == null)) {
			return false;
		}
		
		if (first == null && second == null) {
			return true;
		}
		
		// A matching pair already in progress means the comparison has come back to itself through
		// a cycle; returning true leaves the result to the outer call.
		if (isComparing(this)) {
			return true; // cycle detected
		}

		Set<CycleSafeComparison<?>> comps = getInProgress();
		comps.add(this);  
		boolean result = compareValues(first, second);
		comps.remove(this);
		// Removing the emptied set clears the thread-local once the outermost compare finishes, so
		// no state lingers on the thread.
		if (comps.size() == 0) {
			inProgress.remove();
		}
		return result;
	}

	/**
	 * Scans the whole set with matchesPair, so lookup does not depend on hash codes.
	 */
	private static boolean isComparing(CycleSafeComparison<?> container) {
		for (CycleSafeComparison<?> target : getInProgress()) {
			if (target.matchesPair(container)) {
				return true;
			}
		}
		
		return false;
	}

	protected abstract boolean compareValues(T first, T second);	
}
