/*
 * Unchecked exception that carries only a message.
 */
package au.com.melmeren.point.net.engine.support;

public class ManifestException extends RuntimeException {
    public ManifestException(String message) {
        super(message);
    }
}
