/*
 * Collects spatial objects, rule entries and timed rules into hash sets, and also holds a check-in
 * notification and an evaluated flag. Each set stays null until the first add to it. clear sets
 * all three sets back to null but leaves the notification and the flag as they are. isComplete is
 * true only when all three sets are non-empty.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.action.notification.CheckInNotification;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.rules.model.rule.RuleEntry;
import au.com.melmeren.rules.model.zone.RuleBeacon;

import java.util.HashSet;
import java.util.Set;

class RuleSetHolder {

    private Set<ISpatialObject> spatialObjects;
    private Set<RuleEntry> rules;
    private Set<RuleBeacon> timedRules;

    private boolean evaluated = false;

    private CheckInNotification ruleSetInfo;

    /**
     * Returns null, not an empty set, before any spatial object is added and after clear.
     */
    Set<ISpatialObject> getSpatialObjects() {
        return spatialObjects;
    }

    Set<RuleEntry> getRules() {
        return rules;
    }

    Set<RuleBeacon> getTimedRules() {
        return timedRules;
    }

    /**
     * Creates the set on first use; an entry equal to one already held is not added again.
     */
    void addRule(RuleEntry rule) {
        if (rules == null) {
            rules = new HashSet<>();
        }
        rules.add(rule);
    }

    void addTimedRule(RuleBeacon timedRule) {
        if (timedRules == null) {
            timedRules = new HashSet<>();
        }
        timedRules.add(timedRule);
    }

    void addSpatialObject(ISpatialObject spatialObject) {
        if (spatialObjects == null) {
            spatialObjects = new HashSet<>();
        }
        spatialObjects.add(spatialObject);
    }

    public void setEvaluated(boolean evaluated) {
        this.evaluated = evaluated;
    }

    public CheckInNotification getRuleSetInfo() {
        return ruleSetInfo;
    }

    public void setRuleSetInfo(CheckInNotification ruleSetInfo) {
        this.ruleSetInfo = ruleSetInfo;
    }

    /**
     * ruleSetInfo and evaluated keep their values after a clear.
     */
    public void clear()
    {
        spatialObjects=null;
        rules=null;
        timedRules=null;
    }

    public boolean isComplete()
    {
        boolean isSpatialObjects = false;
        boolean isRules = false;
        boolean isTimedRules = false;

        // A set that exists but is empty counts the same as a null set.
        if(spatialObjects!=null && spatialObjects.size() > 0)
        {
            isSpatialObjects = true;
        }

        if(rules!=null && rules.size() > 0)
        {
            isRules = true;
        }

        if(timedRules!=null && timedRules.size() > 0)
        {
            isTimedRules = true;
        }

        // Non-short-circuit & gives the same result as &&; any null or empty set makes the result
        // false.
        return (isSpatialObjects & isRules & isTimedRules);
    }
}
