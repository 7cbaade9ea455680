/*
 * Bean for one zone: its name, its description, the rule gating it and its action list.
 */
package au.com.melmeren.rules.model.zone;

import au.com.melmeren.rule.Rule;
import au.com.melmeren.rules.model.action.Action;

import java.util.ArrayList;
import java.util.List;

/** A zone: its condition (wire key "filter") and its actions, which may hold nulls. */
public class RuleBeacon {

    private String name;

    private String description;

    private Rule filter;

    private ArrayList<Action> actions;

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * getRule and setRule read and write the filter field.
     */
    public Rule getRule() {
        return filter;
    }

    public void setRule(Rule rule) {
        this.filter = rule;
    }

    public List<Action> getActions() {
        // Returns the stored list itself, not a copy, typed as List even though the setter demands
        // an ArrayList; null until set.
        return actions;
    }

    public void setActions(ArrayList<Action> actions) {
        this.actions = actions;
    }
}
