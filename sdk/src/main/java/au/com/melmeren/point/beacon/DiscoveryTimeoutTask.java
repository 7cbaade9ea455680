/*
 * Runnable that reports a discovery timeout to the service as EVENT_DISCOVERY_TIMEOUT whenever it
 * runs.
 */
package au.com.melmeren.point.beacon;

class DiscoveryTimeoutTask implements Runnable {

    final BlueDotBLEService service;

    DiscoveryTimeoutTask(BlueDotBLEService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.handleEvent(BeaconEvent.EVENT_DISCOVERY_TIMEOUT);
    }
}
