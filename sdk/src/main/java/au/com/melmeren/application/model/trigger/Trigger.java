/*
 * Holds a set of values together with a Rule condition on top of ManagedObject, and extends the
 * inherited equality and hash so both fields take part; each field is compared and hashed
 * null-aware, with null matching only null.
 */
package au.com.melmeren.application.model.trigger;

import au.com.melmeren.beans.DeepEquals;
import au.com.melmeren.rule.Rule;
import au.com.melmeren.util.Hashing;
import au.com.melmeren.model.ManagedObject;

import java.util.Set;

public class Trigger extends ManagedObject {

    private Set               values;

    private Rule condition;

    @Override
    public boolean equals (Object o) {
        if (this == o) return true;
        if (!(o instanceof Trigger)) return false;
        if (!super.equals(o)) return false;

        Trigger trigger = (Trigger) o;

        // The value sets are compared by content through DeepEquals rather than by Set.equals.
        if (values != null ? !DeepEquals.valuesEqual(values, trigger.values)
                            : trigger.values != null) return false;
        if (condition != null ? !condition.equals(trigger.condition)
                               : trigger.condition != null) return false;

        return true;
    }

    @Override
    public int hashCode () {
        int result = super.hashCode();
        result = 31 * result + (values != null ? Hashing.hash(values) : 0);
        result = 31 * result + (condition != null ? Hashing.hash(condition) : 0);
        return result;
    }
}
