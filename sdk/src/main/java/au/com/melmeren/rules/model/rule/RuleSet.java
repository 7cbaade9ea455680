/*
 * Bean for one rules response: an id, a validity date range, a valid-area geometry and the set of
 * zones.
 */
package au.com.melmeren.rules.model.rule;

import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.rules.model.zone.RuleBeacon;
import au.com.melmeren.time.model.range.DateRange;

import java.util.Set;

/** The zones of one rules response; the range's interval is the refresh period in seconds. */
public class RuleSet {

    private String ID;

    private DateRange validDateRange;

    private Geometry validArea;

    /**
     * Set membership relies on RuleBeacon, which defines no equals, so distinct zone objects never
     * collapse into one.
     */
    private Set<RuleBeacon> rules;

    public void setID(String ID) {
        this.ID = ID;
    }

    public DateRange getValidDateRange() {
        return validDateRange;
    }

    public void setValidDateRange(DateRange validDateRange) {
        this.validDateRange = validDateRange;
    }

    public Geometry getValidArea() {
        return validArea;
    }

    public void setValidArea(Geometry validArea) {
        this.validArea = validArea;
    }

    /**
     * Returns the set as stored, null until set; callers share it with this object.
     */
    public Set<RuleBeacon> getRules() {
        return rules;
    }

    public void setRules(Set<RuleBeacon> rules) {
        this.rules = rules;
    }
}
