/*
 * A criterion, keyed under "Fences", that exposes its fence as its spatial object and tests
 * membership of that fence in the evaluated value.
 */
package au.com.melmeren.application.model.rule.criterion;

import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.rule.CriterionRule;
import au.com.melmeren.rules.model.rule.RuleEntry;

import java.util.Set;

/** Satisfied while the last evaluation hit this fence. */
public class FenceEntry extends CriterionRule implements RuleEntry {

    private Fence fence;

    public Fence getFence() {
        return fence;
    }

    public void setFence(Fence fence) {
        this.fence = fence;
    }

    @Override
    public ISpatialObject getSpatialObject() {
        return fence;
    }

    @Override
    public String getKey() {
        return "Fences";
    }

    @Override
    protected boolean evaluateValue(Object value) {
        // Set.contains relies on Fence.equals, which Fence does not override, so the set must hold
        // this same Fence instance; a value that is not a Set throws ClassCastException.
        return ((Set<?>) value).contains(fence);
    }
}
