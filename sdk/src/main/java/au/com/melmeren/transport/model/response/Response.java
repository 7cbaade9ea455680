/*
 * Base for backend answers, carrying only the protocol version each answer inherits.
 */
package au.com.melmeren.transport.model.response;

import au.com.melmeren.util.Version;

/** Base of the backend's answers. */
public abstract class Response {

    private Version version;

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }
}
