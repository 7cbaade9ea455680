/*
 * Supplies time rules with the engine's last recorded time, as a new Date on each call, rather
 * than the current clock.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.rule.CriterionProvider;
import java.util.Date;

class TimeCriteria implements CriterionProvider<Date> {

    private final GeoRuleEngine engine;

    TimeCriteria(GeoRuleEngine engine) {
        this.engine = engine;
    }

    @Override
    public Date getValue() {
        return new Date(engine.lastTime);
    }
}
