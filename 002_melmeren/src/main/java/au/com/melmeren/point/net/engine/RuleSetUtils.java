package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.application.model.config.BeaconRule;
import au.com.melmeren.application.model.action.ZoneConfig;
import au.com.melmeren.application.model.trigger.entry.BeaconEntry;
import au.com.melmeren.application.model.rule.criterion.FenceEntry;
import au.com.melmeren.rules.model.condition.EntryCondition;
import au.com.melmeren.rule.Rule;
import au.com.melmeren.rule.group.CompositeRule;
import au.com.melmeren.rules.model.condition.logic.FilterRule;
import au.com.melmeren.rules.model.condition.logic.MatchRule;
import au.com.melmeren.rules.model.criteria.Criterion;
import au.com.melmeren.rules.model.zone.RuleBeacon;

import java.util.HashSet;
import java.util.Set;

/**
 * Read helpers over a RuleBeacon. Every RuleBeacon method accepts null and returns an empty or
 * default value for it.
 */
class RuleSetUtils {

    /**
     * Depth-first flattening of composite rules that keeps only FenceEntry and BeaconEntry leaves.
     * Other rule types are dropped, and equal rules collapse in the set.
     */
    private static void collectRules(Rule rule, Set<EntryCondition> ruleSet) {
        if (rule != null) {
            if (rule instanceof CompositeRule) {
                for (Rule child : ((CompositeRule) rule).getRules()) {
                    collectRules(child, ruleSet);
                }
            } else if (rule instanceof FenceEntry) {
                ruleSet.add((FenceEntry) rule);
            } else if (rule instanceof BeaconEntry) {
                ruleSet.add((BeaconEntry) rule);
            }
        }
    }

    static Set<EntryCondition> getRuleSet(RuleBeacon ruleBeacon) {
        Set<EntryCondition> idSet = new HashSet<EntryCondition>();
        if (ruleBeacon != null) {
            collectRules(ruleBeacon.getRule(), idSet);
        }
        return idSet;
    }

    /**
     * Radius of the first ZoneConfig criterion, or 0 when there is none or the input is null.
     */
    static double getRadius(RuleBeacon ruleBeacon) {
        if (ruleBeacon != null) {
            for (Criterion criterion : ruleBeacon.getCriteria()) {
                if (criterion instanceof ZoneConfig) {
                    return (((ZoneConfig)criterion).getRadius());
                }
            }
        }
        return 0;
    }

    /**
     * Name of the first ZoneConfig, or "" when there is none. The ZoneConfig's own value is
     * returned as is.
     */
    static String getName(RuleBeacon ruleBeacon) {
        String name = "";
        if (ruleBeacon != null) {
            for (Criterion criterion : ruleBeacon.getCriteria()) {
                if (criterion instanceof ZoneConfig) {
                    name = ((ZoneConfig)criterion).getName();
                    break;
                }
            }
        }
        return name;
    }

    static String getDescription(RuleBeacon ruleBeacon) {
        String description = "";
        if(ruleBeacon != null) {
            for (Criterion criterion : ruleBeacon.getCriteria()) {
                if (criterion instanceof ZoneConfig) {
                    description = ((ZoneConfig)criterion).getDescription();
                    break;
                }
            }
        }
        return description;
    }

    /**
     * False when there is no ZoneConfig, so a zone without one counts as disabled.
     */
    static boolean isEnabled(RuleBeacon ruleBeacon) {
        boolean enabled = false;
        if(ruleBeacon != null) {
            for (Criterion criterion : ruleBeacon.getCriteria()) {
                if (criterion instanceof ZoneConfig) {
                    enabled = ((ZoneConfig)criterion).isEnabled();
                    break;
                }
            }
        }
        return enabled;
    }

    static ZoneConfig getPointRule(RuleBeacon ruleBeacon) {
        if (ruleBeacon != null) {
            for (Criterion criterion : ruleBeacon.getCriteria()) {
                if (criterion instanceof ZoneConfig) {
                    return (ZoneConfig)criterion;
                }
            }
        }
        return null;
    }

    static BeaconRule getBeaconRule(RuleBeacon ruleBeacon) {
        if (ruleBeacon != null) {
            for (Criterion criterion : ruleBeacon.getCriteria()) {
                if (criterion instanceof BeaconRule) {
                    return (BeaconRule)criterion;
                }
            }
        }
        return null;
    }

    /**
     * Requires a non-null beacon with a non-null position.
     */
    static BeaconInfo toBeaconInfo(Beacon beacon) {
        BeaconInfo beaconInfo = new BeaconInfo();
        beaconInfo.setDescription(beacon.getDescription());
        beaconInfo.setLocation(beacon.getPosition().getPoint());
        beaconInfo.setId(beacon.getID());
        beaconInfo.setMacAddress(beacon.getMacAddress());
        beaconInfo.setDescription(beacon.getDescription());
        beaconInfo.setName(beacon.getName());
        beaconInfo.setRange(beacon.getRange());
        beaconInfo.setTxPower(beacon.getTxPower());
        return beaconInfo;
    }

    /**
     * Same traversal as collectRules, but it keeps MatchRule and FilterRule leaves instead.
     */
    public static Set<Rule> getAllRules(RuleBeacon ruleBeacon) {
        Set<Rule> ruleSet = new HashSet<Rule>();
        if (ruleBeacon != null) {
            collectAllRules(ruleBeacon.getRule(), ruleSet);
        }
        return ruleSet;
    }

    private static void collectAllRules(Rule rule, Set<Rule> ruleSet) {
        if (rule != null) {
            if (rule instanceof CompositeRule) {
                for (Rule child : ((CompositeRule) rule).getRules()) {
                    collectAllRules(child, ruleSet);
                }
            } else if (rule instanceof MatchRule) {
                ruleSet.add((MatchRule) rule);
            } else if (rule instanceof FilterRule) {
                ruleSet.add((FilterRule) rule);
            }
        }
    }
}
