/*
 * Base for every outgoing request, carrying the device credentials and the protocol version that
 * subclasses inherit beside their own payload fields; both stay null until set.
 */
package au.com.melmeren.transport.model.request;

import au.com.melmeren.util.Version;
import au.com.melmeren.web.api.model.authentication.credentials.DeviceCredentials;

/** Base of the requests the SDK sends. */
public abstract class Request {

    private DeviceCredentials credentials;

    private Version version;

    public DeviceCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(DeviceCredentials credentials) {
        this.credentials = credentials;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }
}
