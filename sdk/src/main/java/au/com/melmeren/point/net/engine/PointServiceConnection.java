/*
 * Links PointService to the BLE service. On connect it takes the service from the binder,
 * registers PointService as its discovery callback and passes on any beacons queued in
 * pendingBeacons. On disconnect the reference is cleared, so PointService has no BLE service until
 * the next connection.
 */
package au.com.melmeren.point.net.engine;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.point.beacon.BlueDotBLEBinder;

class PointServiceConnection implements ServiceConnection {
    final PointService pointService;

    PointServiceConnection(PointService pointService) {
        this.pointService = pointService;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        BlueDotBLEBinder blueDotBLEBinder = (BlueDotBLEBinder) service;
        if (null != blueDotBLEBinder) {
            pointService.bleService = blueDotBLEBinder.getService();
            // The binder may yield no service, in which case pendingBeacons stay queued for a
            // later connection.
            if (pointService.bleService != null) {
                //Setting discovery listener to receive call backs regarding discovery service
                pointService.bleService.setDiscoveryCallback(pointService);
                //add beacons
                if (pointService.pendingBeacons != null) {
                    for (Beacon beacon : pointService.pendingBeacons)
                        pointService.bleService.addBeacon(beacon);
                    // Cleared after the hand-over so that each queued beacon is added only once.
                    pointService.pendingBeacons = null;
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        pointService.bleService = null;
    }
}
