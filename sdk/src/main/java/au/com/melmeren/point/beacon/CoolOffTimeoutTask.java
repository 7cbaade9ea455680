/*
 * Runnable that, when run, feeds EVENT_COOLOFF_TIMEOUT into the service's handleEvent; it holds no
 * other state.
 */
package au.com.melmeren.point.beacon;

class CoolOffTimeoutTask implements Runnable {

    final BlueDotBLEService service;

    CoolOffTimeoutTask(BlueDotBLEService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.handleEvent(BeaconEvent.EVENT_COOLOFF_TIMEOUT);
    }
}
