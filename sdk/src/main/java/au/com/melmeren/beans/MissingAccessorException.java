/*
 * Unchecked error for a property lacking the accessor a mode needs; the message names both the
 * mode and the property.
 */
package au.com.melmeren.beans;

public class MissingAccessorException extends RuntimeException {

    public MissingAccessorException(AccessMode mode, PropertyInfo<?, ?> property) {
        super("No " + mode + " accessor for property " + property.getName());
    }
}
