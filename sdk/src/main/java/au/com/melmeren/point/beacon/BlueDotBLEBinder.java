/*
 * Local binder returned to bound clients; getService hands back the service instance itself, so it
 * is usable only within the same process.
 */
package au.com.melmeren.point.beacon;

import android.os.Binder;

public class BlueDotBLEBinder extends Binder {

    private final BlueDotBLEService service;

    public BlueDotBLEBinder(BlueDotBLEService service) {
        this.service = service;
    }

    public BlueDotBLEService getService() {
        return service;
    }
}
