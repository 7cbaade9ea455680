/*
 * A managed object with a title and a description, both of which count in equality and hashing on
 * top of what the superclass compares.
 */
package au.com.melmeren.rule.metadata;

import au.com.melmeren.model.ManagedObject;

public abstract class NamedModel extends ManagedObject implements Describable {

    private String title;

    private String description;

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof NamedModel))
            return false;
        // Superclass equality must hold first; then each text field is compared, with null equal
        // only to null.
        if (!super.equals(o))
            return false;

        NamedModel that = (NamedModel) o;

        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        if (title != null ? !title.equals(that.title) : that.title != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the superclass hash and folds in the title and then the description with the
        // multiplier 31, covering the same fields that equals checks.
        int result = super.hashCode();
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        return result;
    }

}
