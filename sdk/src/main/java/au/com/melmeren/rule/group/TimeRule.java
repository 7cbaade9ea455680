/*
 * Base for rules that watch a set of other rules over a sliding time window, evaluated against a
 * Date supplied under the key "Time" and cast in evaluateValue. Subclasses implement evaluateAt
 * using the shared timestamps map, which records when each watched rule was last seen satisfied;
 * purgeExpired, recordRule and clearTimestamps change it under one lock. Equality and hashing
 * cover percentage, window length and the watched rules, but not the timestamps.
 */
package au.com.melmeren.rule.group;

import au.com.melmeren.rule.CriterionRule;
import au.com.melmeren.rule.Rule;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * A {@link Rule} which listens to other {@link Rule}s and passes when at least a certain percentage of those rules have also passed within a time window.
 *
 */
public abstract class TimeRule extends CriterionRule implements Cloneable {

    protected double percentage;

    protected long                         windowSeconds;

    /**
     * Declared as HashSet but created as a LinkedHashSet, so iteration keeps insertion order.
     */
    protected HashSet<Rule>                rules     = new LinkedHashSet<>();
    protected volatile Map<Rule, Long> timestamps = new LinkedHashMap<>();

    private   Object                       lock      = new Object();

    @Override
    public String getKey () {
        return "Time";
    }

    protected abstract boolean evaluateAt (Date time);

    protected void purgeExpired (Date now) {
        synchronized(lock) {
            Iterator<Map.Entry<Rule, Long>> it = timestamps.entrySet().iterator();

            while (it.hasNext()) {
                long t = it.next().getValue();
                // Elapsed time is cut to whole seconds before comparing: with a 60 second window a
                // stamp 59,999 ms old stays and one 60,000 ms old goes.
                if (((now.getTime() - t) / 1000) >= windowSeconds) it.remove();
            }
        }
    }

    protected void recordRule (Rule r, long timestamp) {
        synchronized(lock) {
            // Putting a rule that is already recorded replaces its time, so a rule seen again
            // restarts its window.
            timestamps.put(r, timestamp);
        }
    }

    public double getPercentage () {
        return percentage;
    }

    /**
     * Value between 0 and 100
     *
     * @param percentage a percentage between 0 and 100
     */
    public void setPercentage (double percentage) {
        this.percentage = percentage;
    }

    public long getWindowSeconds () {
        return windowSeconds;
    }

    public void setWindowSeconds (long windowSeconds) {
        this.windowSeconds = windowSeconds;
    }

    public HashSet<Rule> getRules () {
        return rules;
    }

    public void setRules (HashSet<Rule> rules) {
        this.rules = rules;
    }

    @Override
    public Object clone () {
        // The copy is always a ProportionTimeRule with its own copy of the watched set and the
        // same percentage, window and state, and it starts with no timestamps.
        ProportionTimeRule copy = new ProportionTimeRule();

        copy.setRules(new LinkedHashSet<>(rules));
        copy.setPercentage(getPercentage());
        copy.setWindowSeconds(getWindowSeconds());

        copy.purgeExpired(getEvaluationTime());
        copy.setState(getState());

        return copy;
    }

    @Override
    public boolean equals (Object o) {
        if (this == o) return true;
        if (!(o instanceof TimeRule)) return false;
        if (!super.equals(o)) return false;

        TimeRule timeRule = (TimeRule) o;

        // Double.compare is used so that NaN matches NaN and 0.0 differs from -0.0.
        if (Double.compare(timeRule.percentage, percentage) != 0) return false;
        if (windowSeconds != timeRule.windowSeconds) return false;
        return !(rules != null ? !rules.equals(timeRule.rules)
                                : timeRule.rules != null);

    }

    @Override
    public int hashCode () {
        int result = super.hashCode();
        long temp;
        temp = Double.doubleToLongBits(percentage);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (int) (windowSeconds ^ (windowSeconds >>> 32));
        result = 31 * result + (rules != null ? rules.hashCode() : 0);
        return result;
    }

    protected void clearTimestamps () {
        synchronized(lock) {
            timestamps.clear();
        }
    }

    @Override
    protected boolean evaluateValue (Object value) {
        return evaluateAt((Date)value);
    }
}
