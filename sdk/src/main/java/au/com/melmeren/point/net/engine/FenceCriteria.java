/*
 * Supplies fence rules with the engine's current fences, returning the engine's set itself, read
 * afresh on every call, rather than a copy.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.rule.CriterionProvider;
import au.com.melmeren.application.model.geo.Fence;

import java.util.Set;

class FenceCriteria implements CriterionProvider<Set<Fence>> {

    private final GeoRuleEngine engine;

    FenceCriteria(GeoRuleEngine engine) {
        this.engine = engine;
    }

    @Override
    public Set<Fence> getValue() {
        return engine.fences;
    }
}
