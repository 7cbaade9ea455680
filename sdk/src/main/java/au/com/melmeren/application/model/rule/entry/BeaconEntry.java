/*
 * A criterion keyed under "Beacons". It scans a collection of BeaconDetection values for this
 * entry's beacon and compares bands by enum ordinal, and it exposes the beacon as its spatial
 * object.
 */
package au.com.melmeren.application.model.rule.entry;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.application.model.beacon.BeaconDetection;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.rule.CriterionRule;
import au.com.melmeren.rules.model.rule.RuleEntry;

import java.util.Collection;

/** Satisfied while this beacon is detected at least as close as the proximity. */
public class BeaconEntry extends CriterionRule implements RuleEntry {

    private Beacon beacon;

    private Proximity proximity;

    public Beacon getBeacon() {
        return beacon;
    }

    public void setBeacon(Beacon beacon) {
        this.beacon = beacon;
    }

    public void setProximity(Proximity proximity) {
        this.proximity = proximity;
    }

    @Override
    public ISpatialObject getSpatialObject() {
        return beacon;
    }

    @Override
    public String getKey() {
        return "Beacons";
    }

    @Override
    protected boolean evaluateValue(Object value) {
        for (Object o : (Collection<?>) value) {
            BeaconDetection detection = (BeaconDetection) o;
            // Beacon.equals matches by ID, so a detection holding a different instance with the
            // same ID counts. The beacon must be set, or this call throws.
            if (!beacon.equals(detection.getBeacon())) continue;
            // Immediate < Near < Far; a null or Unknown target accepts any detection
            if (proximity == null || proximity == Proximity.Unknown) return true;
            Proximity p = detection.getProximity();
            // For example, a target of Near (ordinal 2) accepts Immediate (1) and Near (2) but not
            // Far (3); a detected band that is Unknown or null never qualifies here.
            if (p != null && p != Proximity.Unknown && p.ordinal() <= proximity.ordinal()) return true;
        }
        // Also false for an empty collection.
        return false;
    }
}
