package au.com.melmeren.beans;

import java.util.HashSet;
import java.util.Set;

/**
 * A cycle-safe hash-code compute context.
 *
 */
public abstract class CycleSafeHashCode {
    /**
     * Per-thread set of the values currently being hashed, so threads never see each other's
     * entries.
     */
    private static ThreadLocal<Set<CycleSafeHashCode>> inProgress = new ThreadLocal<Set<CycleSafeHashCode>>();
    
    public final Object value;
    private static Set<CycleSafeHashCode> getInProgress() {
        Set<CycleSafeHashCode> result = inProgress.get();
        if (result == null) {
            result = new HashSet<CycleSafeHashCode>();
            inProgress.set(result);
        }
        return result;
    }
    
    /**
     * CycleSafeHashCode is a cycle-safe hash-code compute context.
     * 
     * This object represents the computation of a hash-code of a field
     * of an object.  As hierarchies of objects are traversed, a cycle-safe
     * compute context is added so that cycles can be detected and hash-code
     * computes can continue with out overflowing the stack.
     */    
    public CycleSafeHashCode(Object _value) {
        value = _value;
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

        CycleSafeHashCode code = (CycleSafeHashCode) other;
        return sameValue(code);
    }
	private boolean sameValue(CycleSafeHashCode other) {
		// This uses identity, not equals, so two distinct but equal values are hashed separately.
		return (value == other.value);
	}
    
	
	public int computeHash() {
		// A value already being hashed further up this thread's stack contributes 0, which stops
		// the recursion at the cycle.
		if (isHashing(this)) {
			return 0; // cycle
		}
		
		Set<CycleSafeHashCode> codes = getInProgress();
		codes.add(this);
		int result = hashValue(value);
		codes.remove(this);
			
		// The thread-local is removed when the outermost hash finishes, so no set is left attached
		// to the thread.
		if (codes.size() == 0) {
			inProgress.remove();
		}
		return result;
	}
	
	private static boolean isHashing (CycleSafeHashCode code) {
		for (CycleSafeHashCode target : getInProgress()) {
			if (target.sameValue(code)) {
				return true;
			}
		}
		
		return false;
	}
	
    /**
     * Returns the hash code of the given value.  This should be
     * implemented to return the hash value.
     * 
     * @param value the value to hash
     * @return the hash code of the value
     */
    protected abstract int hashValue(Object value);
}
