package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.event.record.CheckoutRecord;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.rules.model.evaluation.RuleDefinition;
import au.com.melmeren.rules.model.region.Region;

import java.util.HashSet;
import java.util.Set;

/**
 * Gathers spatial objects, rules and timed regions. Each set is created on its first add, so its
 * getter returns null until then.
 */
class RuleSetHolder {

    private Set<ISpatialObject> spatialObjects;
    private Set<RuleDefinition> rules;
    private Set<Region> timedRules;

    private boolean evaluated = false;

    private CheckoutRecord ruleSetInfo;

    Set<ISpatialObject> getSpatialObjects() {
        return spatialObjects;
    }

    Set<RuleDefinition> getRules() {
        return rules;
    }

    Set<Region> getTimedRules() {
        return timedRules;
    }

    void addRule(RuleDefinition rule) {
        if (rules == null) {
            rules = new HashSet<>();
        }
        rules.add(rule);
    }

    void addTimedRule(Region timedRule) {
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

    public CheckoutRecord getRuleSetInfo() {
        return ruleSetInfo;
    }

    public void setRuleSetInfo(CheckoutRecord ruleSetInfo) {
        this.ruleSetInfo = ruleSetInfo;
    }

    /**
     * Drops all three sets. The evaluated flag and ruleSetInfo are left unchanged.
     */
    public void clear()
    {
        spatialObjects=null;
        rules=null;
        timedRules=null;
    }

    /**
     * Complete only when all three sets exist and each holds at least one entry.
     */
    public boolean isComplete()
    {
        boolean isSORs = false;
        boolean isRules = false;
        boolean isTimedRules = false;

        if(spatialObjects!=null && spatialObjects.size() > 0)
        {
            isSORs = true;
        }

        if(rules!=null && rules.size() > 0)
        {
            isRules = true;
        }

        if(timedRules!=null && timedRules.size() > 0)
        {
            isTimedRules = true;
        }

        return (isSORs & isRules & isTimedRules);
    }
}
