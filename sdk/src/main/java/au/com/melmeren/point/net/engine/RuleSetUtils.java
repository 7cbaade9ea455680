/*
 * Reads a RuleBeacon in two ways. Rule trees are flattened into leaf sets, and zone fields come
 * from its first ZoneCheckInOutAction, or from its first ApplicationNotificationAction, in action
 * order. Every helper that takes a RuleBeacon accepts null and returns an empty set, an empty
 * string, 0, false or null. toBeaconInfo copies the fields of a beacon into a BeaconInfo.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.application.model.action.ApplicationNotificationAction;
import au.com.melmeren.application.model.action.ZoneCheckInOutAction;
import au.com.melmeren.application.model.rule.entry.BeaconEntry;
import au.com.melmeren.application.model.rule.criterion.FenceEntry;
import au.com.melmeren.rules.model.rule.RuleEntry;
import au.com.melmeren.rule.Rule;
import au.com.melmeren.rule.group.CompositeRule;
import au.com.melmeren.rule.group.TimeRule;
import au.com.melmeren.rules.model.action.Action;
import au.com.melmeren.rules.model.zone.RuleBeacon;

import java.util.HashSet;
import java.util.Set;

class RuleSetUtils {

    /**
     * Depth-first through CompositeRule children, keeping FenceEntry and BeaconEntry leaves and
     * dropping every other leaf type; equal entries collapse into one in the set.
     */
    private static void collectRules(Rule rule, Set<RuleEntry> ruleSet) {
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

    static Set<RuleEntry> getRuleSet(RuleBeacon ruleBeacon) {
        Set<RuleEntry> entries = new HashSet<RuleEntry>();
        if (ruleBeacon != null) {
            collectRules(ruleBeacon.getRule(), entries);
        }
        return entries;
    }

    /**
     * Suppression seconds of the first ZoneConfig criterion, or 0 when there is none or the input is null.
     */
    static double getSuppressionSeconds(RuleBeacon ruleBeacon) {
        if (ruleBeacon != null) {
            for (Action action : ruleBeacon.getActions()) {
                if (action instanceof ZoneCheckInOutAction) {
                    return (((ZoneCheckInOutAction)action).getSuppressionSeconds());
                }
            }
        }
        return 0;
    }

    /**
     * Zone id of the first ZoneConfig, or "" when there is none. The ZoneConfig's own value is
     * returned as is.
     */
    static String getZoneId(RuleBeacon ruleBeacon) {
        String zoneId = "";
        if (ruleBeacon != null) {
            for (Action action : ruleBeacon.getActions()) {
                if (action instanceof ZoneCheckInOutAction) {
                    zoneId = ((ZoneCheckInOutAction)action).getZoneId();
                    break;
                }
            }
        }
        return zoneId;
    }

    /**
     * Empty string when no zone action exists; later zone actions are never read.
     */
    static String getDescription(RuleBeacon ruleBeacon) {
        String description = "";
        if(ruleBeacon != null) {
            for (Action action : ruleBeacon.getActions()) {
                if (action instanceof ZoneCheckInOutAction) {
                    description = ((ZoneCheckInOutAction)action).getZoneDescription();
                    break;
                }
            }
        }
        return description;
    }

    /**
     * Returns the first ZoneCheckInOutAction's isCheckOut value, or false when there is none.
     */
    static boolean isEnabled(RuleBeacon ruleBeacon) {
        boolean enabled = false;
        if(ruleBeacon != null) {
            for (Action action : ruleBeacon.getActions()) {
                if (action instanceof ZoneCheckInOutAction) {
                    enabled = ((ZoneCheckInOutAction)action).isCheckOut();
                    break;
                }
            }
        }
        return enabled;
    }

    static ZoneCheckInOutAction getPointRule(RuleBeacon ruleBeacon) {
        if (ruleBeacon != null) {
            for (Action action : ruleBeacon.getActions()) {
                if (action instanceof ZoneCheckInOutAction) {
                    return (ZoneCheckInOutAction)action;
                }
            }
        }
        return null;
    }

    /**
     * Unlike the other helpers, this one looks for an ApplicationNotificationAction; null when
     * there is none.
     */
    static ApplicationNotificationAction toCheckoutInfo(RuleBeacon ruleBeacon) {
        if (ruleBeacon != null) {
            for (Action action : ruleBeacon.getActions()) {
                if (action instanceof ApplicationNotificationAction) {
                    return (ApplicationNotificationAction)action;
                }
            }
        }
        return null;
    }

    /**
     * The beacon and its location must be non-null, because getLocation().getPoint() is
     * dereferenced directly.
     */
    static BeaconInfo toBeaconInfo(Beacon beacon) {
        BeaconInfo beaconInfo = new BeaconInfo();
        beaconInfo.setDescription(beacon.getDescription());
        beaconInfo.setLocation(beacon.getLocation().getPoint());
        beaconInfo.setId(beacon.getID());
        beaconInfo.setMacAddress(beacon.getMacAddress());
        beaconInfo.setDescription(beacon.getDescription());
        beaconInfo.setName(beacon.getName());
        beaconInfo.setRange(beacon.getRange());
        beaconInfo.setTxPower(beacon.getTxPower());
        return beaconInfo;
    }

    /**
     * Same traversal as collectRules, but it keeps the leaves that are neither entries nor time rules.
     */
    public static Set<Rule> getAllRules(RuleBeacon ruleBeacon) {
        Set<Rule> ruleSet = new HashSet<Rule>();
        if (ruleBeacon != null) {
            collectAllRules(ruleBeacon.getRule(), ruleSet);
        }
        return ruleSet;
    }

    /**
     * Composite nodes themselves are never added, only their qualifying leaves.
     */
    private static void collectAllRules(Rule rule, Set<Rule> ruleSet) {
        if (rule != null) {
            if (rule instanceof CompositeRule) {
                for (Rule child : ((CompositeRule) rule).getRules()) {
                    collectAllRules(child, ruleSet);
                }
            } else if (!(rule instanceof RuleEntry) && !(rule instanceof TimeRule)) {
                ruleSet.add(rule);
            }
        }
    }
}
