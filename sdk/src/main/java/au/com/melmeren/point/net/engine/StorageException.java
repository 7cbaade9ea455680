/*
 * Checked exception, so callers of code that throws it must catch or declare it.
 */
package au.com.melmeren.point.net.engine;

class StorageException extends Exception {

    StorageException(String message) {
        super(message);
    }
}
