/*
 * Scan callback that BlueDotBLEService uses on API levels 18 to 20; it records each
 * advertisement's device address and RSSI as a sighting in the service's discovered set and
 * ignores the scan record bytes.
 */
package au.com.melmeren.point.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

@SuppressWarnings("deprecation")
class BeaconLeScanCallback
        implements BluetoothAdapter.LeScanCallback {

    final BlueDotBLEService service;

    BeaconLeScanCallback(BlueDotBLEService service) {
        this.service = service;
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi,
                         final byte[] scanRecord) {
        BeaconSighting sighting = new BeaconSighting(device.getAddress(), rssi);
        service.mDiscoveredBeacons.add(sighting);
    }
}
