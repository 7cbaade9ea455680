/*
 * Lists the events that drive beacon scanning: start, resume and stop requests, discovery and
 * cool-off timeouts, and Bluetooth turning off or on.
 */
package au.com.melmeren.point.beacon;

enum BeaconEvent
{
    EVENT_START_REQUEST(0),
    EVENT_RESUME_REQUEST(1),
    EVENT_STOP_REQUEST(2),
    EVENT_DISCOVERY_TIMEOUT(3),
    EVENT_COOLOFF_TIMEOUT(4),
    EVENT_BLUETOOTH_OFF(5),
    EVENT_BLUETOOTH_ON(6);

    public static BeaconEvent[] copyValues() { return values().clone(); }
    private BeaconEvent(int i) { code = i; }
        private int code;
}
