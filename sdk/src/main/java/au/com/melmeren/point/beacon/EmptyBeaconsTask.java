/*
 * Runnable that, when run, sends the service EVENT_STOP_REQUEST through the same handleEvent path.
 */
package au.com.melmeren.point.beacon;

class EmptyBeaconsTask implements Runnable {

    final BlueDotBLEService service;

    EmptyBeaconsTask(BlueDotBLEService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.handleEvent(BeaconEvent.EVENT_STOP_REQUEST);
    }
}
