/*
 * A success answer to data logging that carries a set of log entries beside the inherited protocol
 * version.
 */
package au.com.melmeren.web.api.model.log;

import au.com.melmeren.application.model.log.RemoteDeviceDataLogEntry;
import au.com.melmeren.transport.model.response.Response;

import java.util.Set;

public class DataLogSuccessResponse extends Response {

    private Set<RemoteDeviceDataLogEntry> remoteDeviceDataLogEntries;

    public void setRemoteDeviceDataLogEntries(Set<RemoteDeviceDataLogEntry> remoteDeviceDataLogEntries) {
        this.remoteDeviceDataLogEntries = remoteDeviceDataLogEntries;
    }
}
