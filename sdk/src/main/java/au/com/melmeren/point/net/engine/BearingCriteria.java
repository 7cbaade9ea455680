/*
 * Supplies the bearing from the engine's last location, or -1.0 when there is none; BearingRule
 * treats any negative bearing as unknown and fails it.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.rule.CriterionProvider;

class BearingCriteria implements CriterionProvider<Double> {

    private final GeoRuleEngine engine;

    BearingCriteria(GeoRuleEngine engine) {
        this.engine = engine;
    }

    @Override
    public Double getValue() {
        return engine.lastLocation != null ? engine.lastLocation.getDeviceBearing() : -1.0;
    }
}
