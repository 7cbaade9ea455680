/*
 * A request carrying one device data log entry beside the inherited credentials and version; the
 * entry stays null until set.
 */
package au.com.melmeren.web.api.model.log;

import au.com.melmeren.application.model.log.RemoteDeviceDataLogEntry;
import au.com.melmeren.transport.model.request.Request;

public class DataLogRequest extends Request {

    private RemoteDeviceDataLogEntry remoteDeviceDataLogEntry;

    public RemoteDeviceDataLogEntry getRemoteDeviceDataLogEntry() {
        return remoteDeviceDataLogEntry;
    }

    public void setRemoteDeviceDataLogEntry(RemoteDeviceDataLogEntry remoteDeviceDataLogEntry) {
        this.remoteDeviceDataLogEntry = remoteDeviceDataLogEntry;
    }
}
