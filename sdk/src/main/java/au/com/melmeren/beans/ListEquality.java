package au.com.melmeren.beans;

import java.util.List;

/**
 * ListEquality is the cycle-safe comparison implementation for Lists.
 * This class implements the Cycle-safe comparison context for Lists.
 */
final class ListEquality extends CycleSafeComparison {
	ListEquality(List<?> first, List<?> second) {
		super(first, second);
	}
	
	protected boolean compareLists(List<?> first, List<?> second) {
			
		// Sizes are checked first so that second.get(i) never goes past the end.
		if (first.size() != second.size()) {
			return false;
		}
		
		boolean result = true;
        for (int i = 0; i < first.size(); ++i) {
        	Object f = first.get(i);
        	Object s = second.get(i);
        	
        	// Elements are compared by index through valuesEqual, so nested collections compare
        	// deeply. The first mismatch ends the loop.
        	if (!DeepEquals.valuesEqual(f, s)) {
        		result = false;
        		break;
        	}
        }
        
        return result;
    }

	@Override
    protected boolean compareValues(Object first, Object second) {
        return compareLists((List<?>) first, (List<?>) second);
    }
	
}
