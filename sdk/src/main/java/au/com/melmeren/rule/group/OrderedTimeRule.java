package au.com.melmeren.rule.group;

import au.com.melmeren.rule.Rule;

import java.util.Date;
import java.util.Map;

public class OrderedTimeRule extends TimeRule {

    @Override
    protected boolean evaluateAt (Date now) {
        purgeExpired(now);

        // Latest by timestamp; among equal times the one latest in the rules order wins.
        Rule latestRecordedRule = findLatestRule();

        for (Rule r : rules) {
            if (r.isSatisfied()) {
                //it is only valid to record this if it follows the latest recorded rule
                if (isAfter(latestRecordedRule, r)) {
                    recordRule(r, now.getTime());
                    latestRecordedRule = r;
                } else { //otherwise it must occur before it
                    // A satisfied rule out of sequence restarts it: only this rule stays recorded
                    // and, with latestRecordedRule null, the next satisfied rule is always
                    // accepted.
                    clearTimestamps();
                    recordRule(r, now.getTime());
                    latestRecordedRule = null;
                }
            }
        }

        //calculate the percentage of the rules which are currently recorded
        double actualPercentage = (double) timestamps.size() / (double) rules.size();

        boolean passed = actualPercentage >= percentage / 100;

        if (passed) clearTimestamps();

        return passed;
    }

    private Rule findLatestRule () {
        Rule latestRule = null;
        long latestTimestamp = 0;

        for (Map.Entry<Rule, Long> e : timestamps.entrySet()) {
            long ts = e.getValue();

            if (ts > latestTimestamp || ts == latestTimestamp && isAfter(latestRule, e.getKey())) {
                latestRule = e.getKey();
                latestTimestamp = ts;
            }
        }

        return latestRule;
    }

    /**
     * True when a is null, a is b, or b comes later than a in the rules order; false if a is not
     * in rules. Rules are matched by identity.
     */
    private boolean isAfter (Rule a, Rule b) {
        if (a == null) return true;

        if (a != null && b != null && a == b) return true;

        boolean foundA = false;
        boolean foundB = false;

        //walk the rules in insertion order; b counts only when it comes after a
        for (Rule r : rules) {
            if (!foundA) {
                if (r == a) foundA = true;
            } else {
                if (r == b) foundB = true;
            }
        }

        return foundB;
    }

    @Override
    protected boolean evaluateValue (Object value) {
        return evaluateAt((Date)value);
    }
}
