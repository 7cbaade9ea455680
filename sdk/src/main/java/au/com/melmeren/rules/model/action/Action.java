/*
 * Abstract action with an id, description and name that can be set but not read back through this
 * class.
 */
package au.com.melmeren.rules.model.action;

/** Base of the zone actions. */
public abstract class Action {

    private String ID;

    private String description;

    private String actionName;

    public void setID(String ID) {
        this.ID = ID;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }
}
