/*
 * Compares two maps entry by entry through DeepEquals, as the map case of the cycle-safe
 * comparisons; equal sizes are required first.
 */
package au.com.melmeren.beans;

import java.util.Map;

/**
 * MapEquality is the cycle-safe comparison implementation for Maps. 
 * This class implements the Cycle-safe comparison context for Maps.
 */
final class MapEquality extends CycleSafeComparison {
	MapEquality(Map<?, ?> first, Map<?, ?> second) {
		super(first, second);
	}
	
	protected boolean compareMaps(Map<?, ?> first, Map<?, ?> second) {
		if (first.size() != second.size()) {
			return false;
		}
		
		for (Map.Entry<?, ?> fe : first.entrySet()) {
			Object fk = fe.getKey();
			Object fv = fe.getValue();
			boolean foundK = false;
			for (Map.Entry<?, ?> se : second.entrySet()) {
				Object sk = se.getKey();
				Object sv = se.getValue();
				
				// Keys are matched by deep value equality rather than by hashing, so each entry of
				// the first map scans the second; the first matching key alone decides that
				// entry's value check.
				if (DeepEquals.valuesEqual(fk, sk)) {
					foundK = true;
					
					if (!DeepEquals.valuesEqual(fv, sv)) {
						return false;
					}
					
					break;
				}
			}
			
			if (!foundK) {
				return false;
			}
		}
		
        return true;
    }

	@Override
    protected boolean compareValues(Object first, Object second) {
        return compareMaps((Map<?, ?>) first, (Map<?, ?>) second);
    }
}
