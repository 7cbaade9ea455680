/*
 * A bare unchecked exception, constructed without message or cause.
 */
package au.com.melmeren.util.exception;

public class NotImplementedException extends RuntimeException {

    public NotImplementedException() {
    }
}
