/*
 * Combines a set of child rules under one logical operator and is itself a Rule, so composites can
 * nest. Evaluation asks each child whether it is satisfied, stops once the operator's outcome is
 * fixed, and otherwise falls back to a per-operator default. It also serves as a Collection of its
 * children by passing every collection call to the backing set.
 */
package au.com.melmeren.rule.group;

import au.com.melmeren.beans.DeepEquals;
import au.com.melmeren.util.Hashing;
import au.com.melmeren.rule.Rule;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CompositeRule extends Rule implements Collection<Rule> {

    /**
     * This is the backing set for both evaluation and the Collection methods; as a HashSet it
     * holds no duplicates and has no defined order, so which children are asked before a
     * short-circuit is not fixed.
     */
    private Set<Rule> rules = new HashSet<>();

    private Operator operator;

    public CompositeRule () {
        this(Operator.AND);
    }

    public CompositeRule (Operator operator) {
        this.operator = operator;
    }

    public Set<Rule> getRules () {
        return rules;
    }

    /**
     * Keeps the given set itself, so later changes to it show up in evaluation and in the
     * Collection view.
     */
    public void setRules (Set<Rule> rules) {
        this.rules = rules;
    }

    public final void setOperator (Operator operator) {
        this.operator = operator;
    }

    /**
     * Example for XOR with children true, true, false: the third child sets both flags and returns
     * true. With all three true the loop ends and the default gives false, so XOR here means the
     * children are not all the same, not an odd count.
     */
    @Override
    protected boolean evaluate () {

        boolean falses = false;
        boolean trues  = false;

        for (Rule r : rules) {

            if (r.isSatisfied()) trues = true;
            else falses = true;

            switch (operator) {
                case AND:
                    if (falses) return false;
                    break;
                case OR:
                    if (trues) return true;
                    break;
                case XOR:
                    if (falses && trues) return true;
                    break;
                case NAND:
                    if (falses) return true;
                    break;
                case NOR:
                    if (trues) return false;
                    break;
            }

        }

        //once all conditions have been checked, things which should fall through to true do
        //things which should fall through to false do
        switch (operator) {
            // With no children the loop does nothing, so AND and NOR give true and OR, XOR and
            // NAND give false.
            case AND:
            case NOR:
                return true;
            case OR:
            case XOR:
            case NAND:
                return false;
        }

        // Reached only when the operator is none of the five handled constants.
        throw new RuntimeException("Unrecognised operator");
    }

    @Override
    public int size () {
        return rules.size();
    }

    @Override
    public boolean isEmpty () {
        return rules.isEmpty();
    }

    @Override
    public boolean contains (Object o) {
        return rules.contains(o);
    }

    @Override
    public Iterator<Rule> iterator () {
        return rules.iterator();
    }

    @Override
    public Object[] toArray () {
        return rules.toArray();
    }

    @Override
    public <T> T[] toArray (T[] os) {
        return rules.toArray(os);
    }

    @Override
    public boolean add (Rule o) {
        return addRule(o);
    }

    public boolean addRule (Rule rule) {
        return rules.add(rule);
    }

    @Override
    public boolean remove (Object o) {
        return rules.remove(o);
    }

    @Override
    public boolean containsAll (Collection<?> collection) {
        return rules.containsAll(collection);
    }

    @Override
    public boolean addAll (Collection<? extends Rule> collection) {
        return rules.addAll(collection);
    }

    @Override
    public boolean removeAll (Collection<?> collection) {
        return rules.removeAll(collection);
    }

    @Override
    public boolean retainAll (Collection<?> collection) {
        return rules.retainAll(collection);
    }

    @Override
    public void clear () {
        rules.clear();
    }

    @Override
    public boolean equals (Object o) {
        if (this == o) return true;
        if (!(o instanceof CompositeRule)) return false;

        CompositeRule that = (CompositeRule) o;

        // Equality looks only at the children, compared by content, and at the operator; inherited
        // Rule state is not consulted.
        if (rules != null ? !DeepEquals.valuesEqual(rules, that.rules)
                           : that.rules != null) return false;
        if (operator != that.operator) return false;

        return true;
    }

    @Override
    public int hashCode () {
        int result = Hashing.hash(rules);
        result = 31 * result + (operator != null ? operator.hashCode() : 0);
        return result;
    }
}
