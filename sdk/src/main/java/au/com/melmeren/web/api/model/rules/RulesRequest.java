/*
 * A request for zones near the device, carrying its current position, a search radius, a cap on
 * the number of fences returned and client data, beside the inherited credentials and version.
 */
package au.com.melmeren.web.api.model.rules;

import au.com.melmeren.model.geo.Location;
import au.com.melmeren.transport.model.request.Request;

/** Asks for the zones around a position; unset values go as null. */
public class RulesRequest extends Request {

    /**
     * Boxed, so leaving the cap unset is distinct from a cap of zero.
     */
    private Integer maxNumberOfFencesToReturn;

    private Location currentDevicePosition;

    private Integer radius;

    private ClientData clientData;

    public Integer getMaxNumberOfFencesToReturn() {
        return maxNumberOfFencesToReturn;
    }

    public void setMaxNumberOfFencesToReturn(Integer maxNumberOfFencesToReturn) {
        this.maxNumberOfFencesToReturn = maxNumberOfFencesToReturn;
    }

    public Location getCurrentDevicePosition() {
        return currentDevicePosition;
    }

    public void setCurrentDevicePosition(Location currentDevicePosition) {
        this.currentDevicePosition = currentDevicePosition;
    }

    public Integer getRadius() {
        return radius;
    }

    public void setRadius(Integer radius) {
        this.radius = radius;
    }

    public ClientData getClientData() {
        return clientData;
    }

    public void setClientData(ClientData clientData) {
        this.clientData = clientData;
    }
}
