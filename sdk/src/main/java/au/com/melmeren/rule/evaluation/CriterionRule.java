/*
 * Evaluates a rule against a single criterion fetched from the one provider registered under the
 * subclass's key. It runs matches again only when the fetched criterion differs from the previous
 * one, and otherwise reuses the stored satisfied flag.
 */
package au.com.melmeren.rule.evaluation;

import java.util.HashSet;
import java.util.Set;

public abstract class CriterionRule<TC> extends Rule {

    private CriterionProvider<TC> criterionProvider;
    private TC lastCriterion;
    private String criterionKey;
    private Set<String> criterionKeys;

    public abstract String getCriterionKey();

    public CriterionRule() {
        initialize();
    }

    /**
     * Runs from the constructor, so getCriterionKey must not rely on subclass fields, which are
     * not yet initialised.
     */
    private void initialize() {
        criterionKey = getCriterionKey();
        criterionKeys = new HashSet<String>();
        criterionKeys.add(criterionKey);
    }

    public void setCriterionProvider(String key, CriterionProvider<?> criterionProvider) {
        // Any key other than the declared one is rejected, and a null key throws
        // NullPointerException.
        if (key.equals(criterionKey)) {
            this.criterionProvider = (CriterionProvider<TC>)criterionProvider;
        } else {
            throw new RuntimeException("Attempted to set a criterionProvider for unknown criterionProvider key '" + key + "', " +
                    "only the key '" + criterionKey + "' is expected by " + getClass().getSimpleName());
        }
    }

    @Override
    protected final boolean assess() {
        assert criterionProvider != null : "There was no criterion criterionProvider to assess this rule by";
        boolean result;
        TC criterion = criterionProvider.getCriterion();
        // an unchanged criterion keeps the previous outcome
        if (criterion.equals(lastCriterion)) {
            result = isSatisfied();
        } else {
            lastCriterion = criterion;
            result = matches(criterion);
        }
        return result;
    }

    protected abstract boolean matches(TC criterion);

}
