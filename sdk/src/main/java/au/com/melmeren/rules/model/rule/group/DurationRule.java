/*
 * Abstract criterion rule keyed "Time", the same key that IntervalTimeRule returns.
 */
package au.com.melmeren.rules.model.rule.group;

import au.com.melmeren.rule.CriterionRule;

/**
 * A time rule that nothing creates yet; a subclass gives its evaluateValue.
 */
public abstract class DurationRule extends CriterionRule {

    @Override
    public String getKey () {
        return "Time";
    }
}
