/*
 * Supplies beacon rules with the engine's current set of beacon detections.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.rule.CriterionProvider;
import au.com.melmeren.application.model.beacon.BeaconDetection;

import java.util.Set;

class BeaconCriteria implements CriterionProvider<Set<BeaconDetection>> {

    private final GeoRuleEngine engine;

    BeaconCriteria(GeoRuleEngine engine) {
        this.engine = engine;
    }

    @Override
    public Set<BeaconDetection> getValue() {
        // Returns the engine's set itself rather than a copy, reading the field afresh on each
        // call.
        return engine.beacons;
    }
}
