/*
 * Supplies the device speed from the engine's last location, or -1.0 when there is none, which
 * SpeedRule always rejects.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.rule.CriterionProvider;

class SpeedCriteria implements CriterionProvider<Double> {

    private final GeoRuleEngine engine;

    SpeedCriteria(GeoRuleEngine engine) {
        this.engine = engine;
    }

    @Override
    public Double getValue() {
        return engine.lastLocation != null ? engine.lastLocation.getDeviceSpeed() : -1.0;
    }
}
