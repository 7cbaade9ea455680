/*
 * Base for rules: evaluate stores the subclass's assess result as the satisfied flag, and
 * isSatisfied returns that flag until the next evaluation. Each rule also has a display name, a
 * description, and a key that is set explicitly or generated on demand.
 */
package au.com.melmeren.rule.evaluation;

import au.com.melmeren.util.identity.KeyGenerator;
import au.com.melmeren.identity.UuidGenerator;

public abstract class Rule {

    private boolean satisfied;
    /**
     * This field is static, so every Rule instance draws its keys from the same generator.
     */
    private static KeyGenerator keyGenerator = UuidGenerator.getInstance();
    private String cachedKey;

    private String displayName;
    private String description;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public final boolean isSatisfied() {
        return satisfied;
    }

    public final boolean evaluate() {
        satisfied = assess();
        return satisfied;
    }

    protected abstract boolean assess();

    public String getKey() {
        // The key is generated on the first request and then kept; setCachedKey can replace it,
        // and setting null makes the next getKey generate a fresh one.
        if (cachedKey == null) {
            cachedKey = keyGenerator.generateKey();
        }
        return cachedKey;
    }

    public void setCachedKey(String cachedKey) {
        this.cachedKey = cachedKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Rule))
            return false;

        Rule rule = (Rule) o;

        // Equality covers the satisfied flag, the description and the display name but not the
        // key, so rules with different keys can still be equal.
        if (satisfied != rule.satisfied)
            return false;
        if (description != null ? !description.equals(rule.description) : rule.description != null)
            return false;
        if (displayName != null ? !displayName.equals(rule.displayName) : rule.displayName != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (satisfied ? 1 : 0);
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        return result;
    }
}
