/*
 * Gives model objects class-based equality, with hashCode kept consistent by hashing the class
 * alone.
 */
package au.com.melmeren.model;

/**
 * Base of the model objects: two objects of the same class are equal unless a subclass adds
 * fields to compare.
 */
public abstract class ManagedObject {

    @Override
    public boolean equals(Object o) {
        // A subclass instance never equals a base-class instance, and nothing equals null.
        return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
