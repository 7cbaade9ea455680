package au.com.melmeren.rule;

import java.util.HashSet;
import java.util.Set;

/**
 * A {@link Rule} which is evaluated against the value of a single keyed {@link CriterionProvider}. The result of the evaluation is cached until the supplied value changes, to save re-evaluating the rule too often.
 *
 */
public abstract class CriterionRule extends Rule {

    private CriterionProvider<?> criterionProvider;

    //keep the value used by the last evaluation so that we can cheaply avoid re-evaluation if it hasn't changed
    private Object                 lastValue;

    private String                 key;

    private Set<String>            keys;


    /**
     * Called from the constructor before subclass field initialisers run, so it must not depend on
     * instance fields, as with the constant "Time" in TimeRule.
     */
    public abstract String getKey ();

    public CriterionRule () {
        initKeys();
    }

    private void initKeys () {
        //get the required key from the subclass
        this.key = getKey();

        //build up our internal set of keys
        this.keys = new HashSet<>();
        keys.add(key);
    }

    public void setCriterionProvider (String key, CriterionProvider<?> criterionProvider) {
        // Only the single key from getKey is accepted; any other key throws, so a provider cannot
        // be attached under a name this rule does not read.
        if (key.equals(this.key)) this.criterionProvider = criterionProvider;
        else throw new RuntimeException("Attempted to set a criterionProvider for unknown criterionProvider key '" + key
                                                 + "', only the key '" + this.key + "' is expected by " + getClass()
                                                                                                                  .getSimpleName());
    }

    @Override
    protected final boolean evaluate () {
        // Checked only when assertions are enabled.
        assert this.criterionProvider != null : "There was no criterion criterionProvider to assess this rule by";

        // The value must not be null, since equals is called on it; on the first call lastValue is
        // null, so evaluateValue always runs.
        Object value = criterionProvider.getValue();
        // When the value is unchanged, evaluateValue is skipped and the last result returned, so
        // anything else evaluateValue reads is not re-checked until the value changes.
        boolean result;

        //if the value has changed then we need to re-evaluate, otherwise we can just say it is the same as the last time it was evaluated
        if (value.equals(lastValue)) result = getLastResult();
        else {

            //store the value used so we know when it changes
            lastValue = value;

            //evaluate the new value
            result = evaluateValue(value);

        }
        return result;
    }

    /**
     * Used to evaluate a new value
     *
     * @param value new value to evaluate
     *
     * @return true if the value matches this rule, false otherwise
     */
    protected abstract boolean evaluateValue (Object value);

}
