/*
 * Checks a speed against an inclusive minimum and maximum.
 */
package au.com.melmeren.rules.model.rule.group;

import au.com.melmeren.rule.CriterionRule;

/**
 * Satisfied when the speed in m/s lies between the minimum and maximum; an unknown speed (-1) fails.
 */
public class SpeedRule extends CriterionRule {

    private double minimumSpeed;

    private double maximumSpeed;

    public void setMinimumSpeed (double minimumSpeed) {
        this.minimumSpeed = minimumSpeed;
    }

    public void setMaximumSpeed (double maximumSpeed) {
        this.maximumSpeed = maximumSpeed;
    }

    @Override
    public String getKey () {
        return "Speed";
    }

    @Override
    protected boolean evaluateValue (Object value) {
        double speed = ((Number) value).doubleValue();
        // The negative check comes first, so -1 fails even when the minimum is negative; with
        // bounds 0 and 5, speeds 0 and 5 both pass. The value must be a Number.
        if (speed < 0) return false;
        return minimumSpeed <= speed && speed <= maximumSpeed;
    }
}
