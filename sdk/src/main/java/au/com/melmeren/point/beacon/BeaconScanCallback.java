/*
 * Scan callback that BlueDotBLEService uses from Lollipop on; each scan result's device address
 * and RSSI becomes a sighting added to the service's discovered set, where sightings with equal
 * addresses collapse to one.
 */
package au.com.melmeren.point.beacon;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build.VERSION_CODES;

@TargetApi(VERSION_CODES.LOLLIPOP)
class BeaconScanCallback extends ScanCallback {

    final BlueDotBLEService service;

    BeaconScanCallback(BlueDotBLEService service) {
        super();
        this.service = service;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BeaconSighting sighting = new BeaconSighting(result.getDevice().getAddress(), result.getRssi());
        service.mDiscoveredBeacons.add(sighting);
    }

}
