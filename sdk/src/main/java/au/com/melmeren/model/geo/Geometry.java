/*
 * Abstract base holding a type string that subclasses set; it stays null until they do.
 */
package au.com.melmeren.model.geo;

public abstract class Geometry {

    protected String type;

    public String getType() {
        return type;
    }
}
