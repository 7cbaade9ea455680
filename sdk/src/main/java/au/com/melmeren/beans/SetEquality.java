package au.com.melmeren.beans;

import java.util.HashSet;
import java.util.Set;

/**
 * SetEquality is the cycle-safe comparison implementation for Sets.
 * This class implements the Cycle-safe comparison context for Sets.
 */
final class SetEquality extends CycleSafeComparison {
	SetEquality(Set<?> first, Set<?> second) {
		super(first, second);
	}

	protected boolean compareSets(Set<?> first, Set<?> second) {
		/*
		 * Every element of the second set must be matched by some element of the first.
		 */
		
		Set<Object> clone = new HashSet<Object>(second);
		
		// Every element of second that is deep-equal to f is removed, so {1} and {1.0} match. Each
		// pair is tried, giving size times size calls.
		for (Object f : first) {
			for (Object s : second) {
				if (DeepEquals.valuesEqual(f,s)) {
					clone.remove(s);// can't use iterator, can throw ConcurrentModificationException.  Remove from
									// clone, as we may have more elements with the same .equals()
				}
			}
		}
		
		return clone.isEmpty();
	}
	
	@Override
	protected boolean compareValues(Object first, Object second) {
		return compareSets((Set<?>) first, (Set<?>) second);
	}

}
