/*
 * Checks a bearing against an inclusive clockwise arc, handling arcs that cross zero.
 */
package au.com.melmeren.rules.model.rule.group;

import au.com.melmeren.rule.CriterionRule;

/**
 * Satisfied when the bearing lies clockwise from the from angle to the to angle; an unknown bearing (-1) fails.
 */
public class BearingRule extends CriterionRule {

    private double fromAngle;

    private double toAngle;

    public void setFromAngle (double fromAngle) {
        this.fromAngle = fromAngle;
    }

    public void setToAngle (double toAngle) {
        this.toAngle = toAngle;
    }

    @Override
    public String getKey () {
        return "Bearing";
    }

    @Override
    protected boolean evaluateValue (Object value) {
        // The value must be a Number; anything else throws ClassCastException.
        double bearing = ((Number) value).doubleValue();
        if (bearing < 0) return false;
        if (fromAngle <= toAngle) return fromAngle <= bearing && bearing <= toAngle;
        // When from is greater than to, the arc wraps: with from 350 and to 10, bearing 5 passes
        // through bearing <= 10, while 180 fails both tests.
        return bearing >= fromAngle || bearing <= toAngle;
    }
}
