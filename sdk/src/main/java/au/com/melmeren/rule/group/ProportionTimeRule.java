/*
 * Passes once enough watched rules were satisfied within the window: expired stamps are dropped,
 * each satisfied rule is stamped now, and all stamps clear on a pass.
 */
package au.com.melmeren.rule.group;

import au.com.melmeren.rule.Rule;

import java.util.Date;

public class ProportionTimeRule extends TimeRule {

    @Override
    protected boolean evaluateAt (Date now) {
        purgeExpired(now);

        for (Rule r : rules) {
            if (r.isSatisfied()) recordRule(r, now.getTime());
        }

        //calculate the percentage of the rules which are currently recorded
        double actualPercentage = (double) timestamps.size() / (double) rules.size();

        // With 4 rules, percentage 50 and two recorded, 0.5 >= 0.5 passes; with no rules, 0/0 is
        // NaN and never passes.
        boolean passed = actualPercentage >= percentage / 100;

        if (passed) clearTimestamps();

        return passed;
    }

    @Override
    protected boolean evaluateValue (Object value) {
        return evaluateAt((Date)value);
    }
}
