/*
 * Compares two beans property by property, recursing into each pair of values through
 * DeepEquals.valuesEqual.
 */
package au.com.melmeren.beans;

/**
 * ObjectEquality is the cycle-safe comparison of two beans: same class, and every readable
 * property equal.
 */
final class ObjectEquality extends CycleSafeComparison<Object> {
	ObjectEquality(Object first, Object second) {
		super(first, second);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected boolean compareValues(Object first, Object second) {
		// Both arguments must be non-null, since getClass is called on each; a subclass instance
		// never equals a superclass instance, even when every property matches.
		if (first.getClass() != second.getClass()) {
			return false;
		}

		Class<Object> cls = (Class<Object>) first.getClass();
		// Stops at the first property whose values differ.
		for (PropertyInfo<Object, ?> p : PropertyInfo.collectProperties(cls, AccessMode.READ_ONLY, Object.class, null)) {
			if (!DeepEquals.valuesEqual(p.read(first), p.read(second))) {
				return false;
			}
		}

		return true;
	}
}
