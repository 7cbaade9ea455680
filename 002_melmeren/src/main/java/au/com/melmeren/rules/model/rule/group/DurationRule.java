package au.com.melmeren.rules.model.rule.group;

import au.com.melmeren.rule.CriterionRule;

/**
 * A time rule that nothing creates yet; always satisfied.
 */
public class DurationRule extends CriterionRule {

    @Override
    public String getKey () {
        return "Time";
    }

    @Override
    protected boolean evaluateValue (Object value) {
        return true;
    }
}
