/*
 * An unchecked exception type with no message and no cause.
 */
package au.com.melmeren.util.errors;

public class UnsupportedGeometryException extends RuntimeException {

    public UnsupportedGeometryException() {
    }
}
